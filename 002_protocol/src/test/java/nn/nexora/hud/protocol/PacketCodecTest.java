/*
 * Checks the packet codec from end to end. A fixture builds one of each command type with optional
 * fields both filled and empty. Every message type, including batches wrapping those commands,
 * must survive encode then decode unchanged. Features.supports is checked against the scene,
 * report and media bits. Hand-built packets with broken headers, sizes, bodies or values must make
 * decode throw a ProtocolException whose text names the fault.
 */
package nn.nexora.hud.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class PacketCodecTest {
    /**
     * Both halves are set and one is negative, so a UUID must keep all 128 bits, sign included.
     */
    private static final UUID PLAYER = new UUID(1, -2);
    /**
     * 64 hex characters, the length of a SHA-256 digest written in hex.
     */
    private static final String SHA = "ab".repeat(32);
    private static final String URL = "https://example.com/a.png";
    private static final String WORLD = "minecraft:overworld";
    private static final Wire.RichText TEXT = Wire.RichText.plain("hi");

    /**
     * Shared element header for one id; its position holds negative numbers, so signed fields are
     * exercised in every element.
     */
    private static Wire.Meta meta(String id) {
        return new Wire.Meta(id, new Wire.Position(Wire.Anchor.BOTTOM_RIGHT, 1, -2, -3, Wire.Layer.ABOVE_TAB),
                new Wire.Animation(1, 2, 3, Wire.Easing.EASE_OUT_BOUNCE), 100);
    }

    /** Every command type, every element type, both highlight targets and every optional text field. */
    static List<Command> commands() {
        // The first run sets the bold, color, shadow and font flags with their values. The second
        // sets no flag and has an empty font, so both filled and empty optional fields are
        // encoded.
        Wire.RichText styled = new Wire.RichText(List.of(
                new Wire.TextRun("a", Wire.BOLD | Wire.HAS_COLOR | Wire.HAS_SHADOW | Wire.HAS_FONT, 0xFF0000,
                        0x80000000, "minecraft:default"), new Wire.TextRun("b", 0, 0, 0, "")));
        Wire.ActionButton button = new Wire.ActionButton("ok", TEXT, styled, 1, 2, 3, 4, true);
        Wire.AnimatedValue animated = new Wire.AnimatedValue(0.5F, 1, 100, Wire.Easing.LINEAR);
        Wire.ObjectVisual visual = new Wire.ObjectVisual(Wire.InteractiveShape.MODEL, "{}", "minecraft:block/stone", 1, 1);
        Wire.Media media = new Wire.Media("m", "http://example.com/a.mp4", Wire.MediaKind.VIDEO, 0.5F, true);
        List<Command> commands = new ArrayList<>();
        for (Wire.Element element : List.<Wire.Element>of(
                new Wire.Text(meta("text"), styled, 0xFFFFFF, 1, true, Wire.Align.RIGHT),
                new Wire.NumberText(meta("number"), Wire.RichText.plain("v=\ue002"), -1.5, 0, 2, 1, 1, false, Wire.Align.LEFT),
                new Wire.Button(meta("button"), TEXT, styled, 10, 10, 1, 2, 3, 4, true, 7),
                new Wire.Panel(meta("panel"), 5, 5, 1, 2, 3),
                new Wire.Head(meta("head"), PLAYER, 16, true, 1, 2),
                new Wire.BossBars(meta("bars"), 100, 5, 1, List.of(new Wire.Bar(TEXT, Wire.ProgressMode.COUNTDOWN,
                        0.5F, 1000, 1, 2, 3)), List.of(button), 9),
                new Wire.ProgressBar(meta("progress"), 10, 2, 0.25F, 1, 2, 3, 1, Wire.Fill.BOTTOM_TO_TOP),
                new Wire.Image(meta("image"), URL, SHA, 16, 16, Wire.ImageFit.COVER, 0.5F, -1),
                new Wire.Item(meta("item"), "minecraft:stone", 3, "{}", 1, 10, 20, 30, 0),
                new Wire.Block(meta("block"), "minecraft:stone", "", 1, 0, 0, 0, 0))) {
            commands.add(new Command.Put("ns", element));
        }
        // Both highlight target kinds; the block target mixes a negative x with a large z.
        for (Wire.HighlightTarget target : List.of(new Wire.EntityTarget(PLAYER), new Wire.BlockTarget(-5, 64, 30_000_000))) {
            commands.add(new Command.PutHighlight("ns", new Wire.WorldHighlight("h", WORLD, target,
                    new Wire.HighlightColor(1, 2, 100, Wire.Easing.LINEAR, Wire.HighlightColorMode.PING_PONG), animated,
                    animated, 2, animated, 0.5F, Wire.HIGHLIGHT_GLOW | Wire.HIGHLIGHT_ARMOR, true, 0.1F, 0.2F, 3, 0, 64,
                    8, new Wire.Animation(1, 2, 3, Wire.Easing.LINEAR), 0)));
        }
        // One instance of each remaining command type, 30 in all; with Put and PutHighlight they
        // make the 32 classes counted below. Several pass empty strings or lists to cover empty
        // optional fields.
        commands.addAll(List.of(
                new Command.Remove("ns", "text"),
                new Command.Clear("ns"),
                new Command.Notify(new Wire.Notification("ns", "n", Wire.Layer.ABOVE_CHAT, TEXT, styled, 1, 1000,
                        PLAYER, List.of(button), 5)),
                new Command.ShowTitle(new Wire.Title("ns", "", Wire.Layer.BELOW_CHAT, TEXT, List.of(styled), 1, 2,
                        10, 20, 30, 5, Wire.TitleMotion.POP, Wire.TitleMotion.ZOOM_OUT, List.of(), 0)),
                new Command.ShowEffect(new Wire.Effect("ns", Wire.Layer.ABOVE_TAB, 5, 1, 0.5F, 2, 100)),
                new Command.SetInput(new Wire.InputPolicy(1, 2, true, false, true, false, true, false)),
                new Command.ShowAdvancedEffect(new Wire.AdvancedEffect("ns", Wire.Layer.ABOVE_CHAT,
                        Wire.AdvancedEffectType.WIPE, 1, 0.5F, 2, 0.5F, 0.1F, 0.9F, Wire.Fill.RIGHT_TO_LEFT, 1000, 100,
                        100, Wire.Easing.EASE_OUT_EXPO)),
                new Command.PreloadImage("ns", "img", new Wire.ImageAsset(URL, SHA)),
                new Command.ReleaseImage("ns", "img"),
                new Command.RemoveHighlight("ns", "h"),
                new Command.SetCamera("ns", new Wire.CameraControl("c", WORLD, Wire.CameraMode.FOLLOW_PLAYER, 1.5, -2,
                        3e6, 90, -45, 10, 500, Wire.Easing.EASE_IN_CUBIC, true)),
                new Command.ShakeCamera("ns", new Wire.CameraShake("s", 100, 1, 5, Wire.SHAKE_X | Wire.SHAKE_ROLL,
                        Wire.Easing.EASE_IN_OUT_SINE)),
                new Command.StopCamera("ns", "c"),
                new Command.StopCameraShake("ns", "s"),
                new Command.SetKeyRestrictions("ns", new Wire.KeyRestrictions(List.of(65, Wire.MOUSE_MIDDLE_CODE), true,
                        false, true, -1, List.of(0, 8), 50)),
                new Command.SetHudVisibility("ns", new Wire.HudVisibility(Wire.HUD_PARTS)),
                new Command.PutInteractiveObject("ns", new Wire.InteractiveObject("o", WORLD, 1, 2, 3, 1, 1, 1, 4,
                        visual, visual, visual, 0, true, 0xFF00FF, 1, 2, false)),
                new Command.RemoveInteractiveObject("ns", "o"),
                new Command.ShowScreenParticles("ns", new Wire.ScreenParticles("p", Wire.ParticlePattern.SNOW, 10, 1, 1,
                        1, 1, 100, List.of(1, 2), -7, Wire.Easing.LINEAR)),
                new Command.SetWorldVisual("ns", new Wire.WorldVisual("minecraft:the_nether", 1, 0.5F, 10, 2, 3, 100,
                        Wire.Easing.LINEAR)),
                new Command.ResetWorldVisual("ns"),
                new Command.PutNavigationRoute("ns", new Wire.NavigationRoute("r", WORLD, List.of(
                        new Wire.RoutePoint(1, 2, 3), new Wire.RoutePoint(-1, -2, -3)), Wire.ROUTE_PARTS, 1, 1, 1, true, 0)),
                new Command.RemoveNavigationRoute("ns", "r"),
                new Command.PlayMedia("ns", media),
                new Command.StopMedia("ns", "all"),
                new Command.PlayMediaWithLayout("ns", media, new Wire.MediaLayout(320, 180, Wire.Anchor.TOP_LEFT, 4, 5)),
                new Command.SetVhsEffect("ns", new Wire.VhsEffect(0.5F)),
                new Command.ResetVhsEffect("ns"),
                new Command.SetPlayerSkin("ns", new Wire.PlayerSkin(PLAYER, new Wire.ImageAsset(URL, SHA),
                        Wire.PlayerSkinModel.SLIM)),
                new Command.ResetPlayerSkin("ns", PLAYER)));
        // 42 commands: 10 Put, 2 PutHighlight and 30 others.
        return commands;
    }

    @Test
    void everyMessageAndCommandRoundTrips() throws ProtocolException {
        List<Command> commands = commands();
        // One of each non-batch message type, with edge values: a session of -1, Long.MAX_VALUE
        // and Long.MIN_VALUE, the 0xF7FFFFFFL feature mask, a 24_576-byte chunk, and a string
        // holding a two-byte char and a surrogate pair.
        List<Message> messages = new ArrayList<>(List.of(
                new Message.ServerHello(-1, 1, 3, Features.SCENE | Features.BATCHING, "adapter/1"),
                new Message.ClientHello(Long.MAX_VALUE, 1, 0xF7FFFFFFL, "client/1"),
                new Message.Action(7, "ns", Wire.ClickSource.BOSS_BARS, "box", "ok", -3, 1),
                new Message.Resync(7, Long.MIN_VALUE),
                new Message.PlayerPress(7, 65, 30, 2, Wire.PressAction.HOLD),
                new Message.ObjectAction(7, "ns", "o", Wire.ObjectAction.PRESS),
                new Message.SkinAssetRequest(7, SHA),
                new Message.SkinAssetChunk(7, SHA, 30_000, 5_424, new byte[24_576]),
                new Message.SkinAssetError(7, SHA, "gone \u00e9\ud83d\ude00"),
                new Message.SkinStatus(7, "ns", PLAYER, SHA, true, "")));
        // Batches in groups, so each stays within the 30000-byte packet limit.
        for (int from = 0; from < commands.size(); from += 16) {
            // Each batch's sequence number equals its start index, and only the first batch is a
            // reset. 42 commands give batches of 16, 16 and 10 at sequences 0, 16 and 32.
            messages.add(new Message.Batch(7, from, from == 0, commands.subList(from, Math.min(from + 16, commands.size()))));
        }
        // The fixture must cover 32 distinct command classes, so dropping one from commands()
        // fails here.
        assertEquals(32, commands.stream().map(Object::getClass).distinct().count());
        // Ten listed message classes plus Batch.
        assertEquals(11, messages.stream().map(Object::getClass).distinct().count());
        // Decoding the encoded bytes must give a value equal to the original.
        for (Message message : messages) assertEquals(message, PacketCodec.decode(PacketCodec.encode(message)));
    }

    @Test
    void featuresKeepTheClientsFixedBits() {
        // The mask sent in the ClientHello above; it must share no bit with Features.RESERVED.
        long client = 0xF7FFFFFFL;
        // The report features; clearing them from the client mask must still leave every command
        // supported.
        long reports = Features.INTERACTION | Features.BATCHING | Features.KEY_PRESS_REPORTS
                | Features.OBJECT_ACTION_REPORTS | Features.SKIN_ASSET_TRANSFER;
        assertEquals(0, client & Features.RESERVED);
        for (Command command : commands()) {
            boolean scene = command instanceof Command.Put || command instanceof Command.Remove
                    || command instanceof Command.Clear;
            assertTrue(Features.supports(client & ~reports, command), command.toString());
            // Scene commands are supported by SCENE alone and not without it. Every other command
            // is refused by SCENE alone and accepted by the rest of the client mask.
            assertEquals(scene, Features.supports(Features.SCENE, command), command.toString());
            assertEquals(!scene, Features.supports(client & ~Features.SCENE, command), command.toString());
        }
        // StopMedia needs the MEDIA bit, so clearing only MEDIA refuses it.
        assertFalse(Features.supports(client & ~Features.MEDIA, new Command.StopMedia("ns", "all")));
    }

    /**
     * Builds a packet by hand: an int header that decode accepts as its magic, then format 1, the
     * message type, and the body inside a frame. This lets decode be fed bodies that encode would
     * never write.
     */
    private static byte[] packet(int type, Consumer<PacketWriter> body) {
        PacketWriter writer = new PacketWriter();
        writer.intValue(1314408516);
        writer.varInt(1);
        writer.varInt(type);
        writer.frame(body);
        return writer.toByteArray();
    }

    /**
     * Searches the message and the cause's message together, so a reason carried in the cause also
     * matches.
     */
    private static void refused(byte[] packet, String message) {
        ProtocolException exception = assertThrows(ProtocolException.class, () -> PacketCodec.decode(packet));
        String text = exception.getMessage() + (exception.getCause() == null ? "" : " " + exception.getCause().getMessage());
        assertTrue(text.contains(message), text);
    }

    @Test
    void decodeRefusesMalformedPackets() throws ProtocolException {
        byte[] resync = PacketCodec.encode(new Message.Resync(1, 2));
        byte[] magic = resync.clone();
        magic[0] = 'X';
        refused(magic, "magic");
        byte[] format = resync.clone();
        // Byte 4 follows the four-byte magic and holds the format varInt.
        format[4] = 2;
        refused(format, "format 2");
        // A valid header and an empty body, but a message type no decoder knows.
        refused(packet(12, body -> { }), "unknown message type 12");
        // Null, empty and 30_001 bytes (one past the limit) all fail with a size message.
        refused(null, "size");
        refused(new byte[0], "size");
        refused(new byte[30_001], "size");
        // One byte short reads past the end; one byte extra is trailing data after the message.
        refused(Arrays.copyOf(resync, resync.length - 1), "past the end");
        refused(Arrays.copyOf(resync, resync.length + 1), "trailing");
        // Type 5 reads two longs. An extra bool inside the frame is trailing, and a single long
        // runs out at the end of the packet.
        refused(packet(5, body -> {
            body.longValue(1);
            body.longValue(2);
            body.bool(false);
        }), "trailing");
        refused(packet(5, body -> body.longValue(1)), "end of packet");
        // encode accepts an uppercase namespace and an id with a space, since these calls run
        // before assertThrows; only decode refuses them.
        refused(PacketCodec.encode(new Message.Action(1, "Upper", Wire.ClickSource.BUTTON, "c", "b", 1, 0)), "invalid namespace");
        refused(PacketCodec.encode(new Message.Action(1, "ns", Wire.ClickSource.BUTTON, "c", "no space", 1, 0)), "invalid id");
        // Type 6 with a long and four varInts; the last, 3, is refused as a press action.
        refused(packet(6, body -> {
            body.longValue(1);
            body.varInt(65);
            body.varInt(30);
            body.varInt(0);
            body.varInt(3);
        }), "press action 3");
        // Type 3 with two longs, a reset flag, a count of one, and an empty command frame of type
        // 29, which is refused as unknown.
        refused(packet(3, body -> {
            body.longValue(1);
            body.longValue(1);
            body.bool(true);
            body.varInt(1);
            body.varInt(29);
            body.frame(command -> { });
        }), "unknown command type 29");
        // Encoding checks limits too: a 65-character last string in ClientHello throws.
        assertThrows(ProtocolException.class, () -> PacketCodec.encode(new Message.ClientHello(1, 1, 0, "v".repeat(65))));
    }
}
