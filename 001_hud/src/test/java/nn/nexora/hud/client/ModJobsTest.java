/*
 * Drives the host program through HostSession, sending protocol messages and console commands such
 * as tick, frame, click, leave and join. Each test then checks the printed output and the messages
 * the client sent back. The tests cover start-up registration, hello negotiation and its
 * throttling, batch sequencing with gap detection and resync, clearing of the scene, layered
 * drawing with an exit animation, and debounced clicks on a notification. Each check of
 * session.sent() expects only the messages sent since the previous check. The helpers build text
 * elements and a notification card, wrap commands in numbered batches and find text or coloured
 * fills in a frame dump.
 */
package nn.nexora.hud.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

import nn.nexora.hud.protocol.Command;
import nn.nexora.hud.protocol.Features;
import nn.nexora.hud.protocol.Message;
import nn.nexora.hud.protocol.Wire;
import nn.nexora.hud.protocol.Wire.RichText;

import org.junit.jupiter.api.Test;

/** Jobs J1-J5 and J20 (shared/JOBS.md), driven through the host program as the game would. */
class ModJobsTest {
    /**
     * These are the capability bits expected in the client's hello reply, compared as one whole
     * value.
     */
    private static final long CLIENT_CAPABILITIES = 4160749567L;

    @Test
    void loadingRegistersPayloadReceiverLayersListenersAndCursorKey() {
        List<String> startup = HostSession.HOST.startup();
        // containsAll means extra start-up lines or a different order do not fail the test, but
        // each listed line, counts included, must match exactly.
        assertTrue(startup.containsAll(List.of(
                "main entrypoint nn.nexora.hud.NxHudMod: onInitialize done",
                "client entrypoint nn.nexora.hud.client.NxHudClient: onInitializeClient done",
                "payload types: S2C [nxhud:main], C2S [nxhud:main]; receivers [nxhud:main]",
                "key bindings: [key.nxhud.cursor_mode (346, nxhud:controls)]",
                "HUD layers: [nxhud:below_chat, minecraft:chat, nxhud:above_chat]",
                "listeners: join 1, disconnect 1, start tick 1, end tick 1, client stopping 1, screen init 1, world extraction 3, world main 3")),
                String.join("\n", startup));
    }

    @Test
    void helloIsAnsweredWithNegotiatedVersionAndRepeatsAreThrottled() throws InterruptedException {
        HostSession session = HostSession.connect(HostSession.ALL);
        // The server offers versions 1 to 3 plus a reserved feature bit. The expected reply picks
        // version 1 and echoes the hello's own session id, which is sessionId + 1000 here, not the
        // one the session connected with.
        Message.ServerHello hello = new Message.ServerHello(session.sessionId + 1000, 1, 3,
                Features.SCENE | Features.BATCHING | Features.RESERVED, "test");
        session.send(hello);
        Message.ClientHello reply = new Message.ClientHello(hello.sessionId(), 1, CLIENT_CAPABILITIES, "1.0.0");
        assertEquals(List.of(reply), session.sent());
        session.send(hello);
        assertEquals(List.of(), session.sent(), "a repeat within 500 ms is not answered");
        // 520 ms passes the 500 ms throttle window with a 20 ms margin, so the third identical
        // hello is answered again.
        Thread.sleep(520);
        session.send(hello);
        assertEquals(List.of(reply), session.sent());
    }

    @Test
    void incompatibleRangeOrMissingRequiredBitGivesNoSession() {
        // In each row, the first two numbers are the offered version range and the third is the
        // feature set. The range 2..5 leaves out version 1, the only one the reply above picks.
        // The other two rows drop SCENE or BATCHING from the full set.
        long[][] hellos = {{2, 5, HostSession.ALL}, {1, 1, HostSession.ALL & ~Features.SCENE}, {1, 1, HostSession.ALL & ~Features.BATCHING}};
        for (long[] hello : hellos) {
            HostSession session = HostSession.connect(HostSession.ALL);
            session.send(new Message.ServerHello(session.sessionId + 1000, (int) hello[0], (int) hello[1], hello[2], "test"));
            // Neither the offered session nor the running one is left.
            session.batch(put("a", "offered " + hello[2], Wire.Layer.BELOW_CHAT, 0));
            assertEquals(List.of(), session.sent());
            assertFalse(shows(session, "offered " + hello[2]));
        }
    }

    @Test
    void batchesApplyInSequenceAndAGapClearsTheSceneUntilAReset() {
        HostSession session = HostSession.connect(HostSession.ALL);
        // Sequence 1 with reset starts the scene and 2 follows it. The repeated 2 is dropped, so
        // "duplicate" never appears and nothing is sent.
        batch(session, 1, true, put("a", "first", Wire.Layer.BELOW_CHAT, 0));
        batch(session, 2, false, put("b", "second", Wire.Layer.BELOW_CHAT, 0));
        batch(session, 2, false, put("c", "duplicate", Wire.Layer.BELOW_CHAT, 0));
        assertEquals(List.of(), session.sent());
        List<String> frame = session.run("frame");
        assertTrue(has(frame, "first") && has(frame, "second") && !has(frame, "duplicate"), String.join("\n", frame));

        // Skipping 3 is a gap: the client asks to resync from the last applied sequence, 2, and
        // clears the scene, so the text drawn earlier is gone too.
        batch(session, 4, false, put("d", "after gap", Wire.Layer.BELOW_CHAT, 0));
        assertEquals(List.of(new Message.Resync(session.sessionId, 2)), session.sent());
        // 5 follows the gap too and is not applied either; the frame check below shows the scene
        // stays empty.
        batch(session, 5, false, put("e", "still waiting", Wire.Layer.BELOW_CHAT, 0));
        assertEquals(List.of(), session.sent(), "resync repeats at most every 500 ms");
        frame = session.run("frame");
        assertFalse(has(frame, "first") || has(frame, "after gap") || has(frame, "still waiting"), String.join("\n", frame));

        // A reset batch is accepted here even though no resync reply came, and 7 then follows 6
        // with no new resync.
        batch(session, 6, true, put("f", "replaced", Wire.Layer.BELOW_CHAT, 0));
        batch(session, 7, false, put("g", "next", Wire.Layer.BELOW_CHAT, 0));
        assertEquals(List.of(), session.sent());
        frame = session.run("frame");
        assertTrue(has(frame, "replaced") && has(frame, "next"), String.join("\n", frame));
    }

    @Test
    void unnegotiatedCommandOrBadPacketClearsTheSceneAndAsksForResync() {
        for (boolean badPacket : new boolean[] {false, true}) {
            // Only SCENE and BATCHING are negotiated, so the Notify command below is outside the
            // agreed features.
            HostSession session = HostSession.connect(Features.SCENE | Features.BATCHING);
            session.batch(put("a", "kept", Wire.Layer.BELOW_CHAT, 0));
            if (badPacket) {
                // The one-byte packet 00 serves as the bad packet, and the tick after it gives the
                // client a chance to act on it.
                session.run("packet 00");
                session.run("tick");
            } else {
                // The rejected batch also holds a Put, and "new" is checked absent below, so the
                // whole batch is dropped, not just the Notify.
                session.batch(put("b", "new", Wire.Layer.BELOW_CHAT, 0), new Command.Notify(card()));
            }
            List<Message> sent = session.sent();
            // The rejected batch's sequence is reported as reached (ClientConnection accepts it in
            // the guard before the capability check), so only the bad packet pins lastSequence 1.
            assertTrue(sent.size() == 1 && sent.getFirst() instanceof Message.Resync resync
                    && resync.sessionId() == session.sessionId && (!badPacket || resync.lastSequence() == 1), sent.toString());
            List<String> frame = session.run("frame");
            assertFalse(has(frame, "kept") || has(frame, "new") || has(frame, "Quest"), String.join("\n", frame));
        }
    }

    @Test
    void elementIsDrawnOnItsLayerAndGoneAfterItsExitAnimation() throws InterruptedException {
        HostSession session = HostSession.connect(HostSession.ALL);
        // The low element gets a 150 ms exit animation and the high one none, each on a different
        // layer.
        session.batch(put("low", "below", Wire.Layer.BELOW_CHAT, 150), put("high", "above", Wire.Layer.ABOVE_CHAT, 0));
        List<String> frame = session.run("frame");
        // Each text is expected only under its own layer heading, at the put offset 5,7 and in
        // opaque white.
        assertEquals(List.of("text \"below\" at 5,7 #FFFFFFFF"), HostSession.section(frame, "-- hud nxhud:below_chat"), String.join("\n", frame));
        assertEquals(List.of("text \"above\" at 5,7 #FFFFFFFF"), HostSession.section(frame, "-- hud nxhud:above_chat"), String.join("\n", frame));

        session.batch(new Command.Remove("test", "low"));
        assertTrue(shows(session, "below"), "still fading out");
        // 170 ms passes the 150 ms exit by 20 ms, so the below-chat layer is empty in the next
        // frame while the other element stays.
        Thread.sleep(170);
        frame = session.run("frame");
        assertEquals(List.of(), HostSession.section(frame, "-- hud nxhud:below_chat"));
        assertTrue(has(frame, "above"));
    }

    @Test
    void clickOnEnabledNotificationButtonSendsOneDebouncedAction() throws InterruptedException {
        HostSession session = HostSession.connect(HostSession.ALL);
        session.batch(new Command.Notify(card()));
        session.run("chat");
        Thread.sleep(60); // the card slides in; fading buttons take no clicks
        List<String> frame = session.run("frame");

        // Clicks the middle of the first fill in the ok button's normal or hover colour. The
        // expected Action carries the card id, the button id ok and the card's last value, 7.
        session.run(click(frame, "224422|336633"));
        assertEquals(List.of(new Message.Action(session.sessionId, "test", Wire.ClickSource.NOTIFICATION, "card", "ok", 7, 1)),
                session.sent());
        session.run(click(frame, "224422|336633"));
        assertEquals(List.of(), session.sent(), "a second click within 120 ms is debounced");
        // The disabled colour is shared by both buttons, and only the no button is disabled. The
        // click is passed on to the screen instead of becoming an action.
        assertTrue(session.run(click(frame, "444444")).getLast().endsWith("went to the screen"));
        assertEquals(List.of(), session.sent(), "a disabled button sends nothing");
        session.run("close");
    }

    @Test
    void disconnectOrLostChannelClearsTheScene() {
        HostSession session = HostSession.connect(HostSession.ALL);
        session.batch(put("a", "before leave", Wire.Layer.BELOW_CHAT, 0));
        assertTrue(shows(session, "before leave"));
        // Leaving and joining again ends the session, so the earlier element is not drawn after
        // the join.
        session.run("leave");
        session.run("join");
        assertFalse(shows(session, "before leave"));

        session = HostSession.connect(HostSession.ALL);
        session.batch(put("a", "before loss", Wire.Layer.BELOW_CHAT, 0));
        // The finally restores the connected state even if the tick throws, so later tests start
        // connected.
        ClientPlayNetworking.setConnected(false);
        try {
            session.run("tick");
        } finally {
            ClientPlayNetworking.setConnected(true);
        }
        // With no session left, this batch is neither drawn nor answered with a resync.
        session.batch(put("b", "after loss", Wire.Layer.BELOW_CHAT, 0));
        assertEquals(List.of(), session.sent(), "no session is left to resync");
        List<String> frame = session.run("frame");
        assertFalse(has(frame, "before loss") || has(frame, "after loss"), String.join("\n", frame));
    }

    private static Command put(String id, String text, Wire.Layer layer, int exitMillis) {
        // Every element is anchored top-left at 5,7 on the given layer. Only the exit duration
        // varies between calls.
        Wire.Meta meta = new Wire.Meta(id, new Wire.Position(Wire.Anchor.TOP_LEFT, 5, 7, 0, layer),
                new Wire.Animation(0, 0, exitMillis, Wire.Easing.LINEAR), 0);
        return new Command.Put("test", new Wire.Text(meta, RichText.plain(text), 0xFFFFFFFF, 1F, false, Wire.Align.LEFT));
    }

    private static Wire.Notification card() {
        // Both buttons use the same three fill colours and differ in the last flag: true for ok,
        // false for no. The click test tells them apart by colour.
        return new Wire.Notification("test", "card", Wire.Layer.ABOVE_CHAT, RichText.plain("Quest"),
                RichText.plain("Accept?"), 0xFF55FF55, 5_000, null, List.of(
                        new Wire.ActionButton("ok", RichText.plain("OK"), RichText.plain(""), 0xFF224422, 0xFF336633, 0xFF444444,
                                0xFFFFFFFF, true),
                        new Wire.ActionButton("no", RichText.plain("No"), RichText.plain(""), 0xFF224422, 0xFF336633, 0xFF444444,
                                0xFFFFFFFF, false)), 7);
    }

    private static void batch(HostSession session, long sequence, boolean reset, Command... commands) {
        // The caller supplies the sequence and the reset flag, so tests can send gaps, duplicates
        // and resets.
        session.send(new Message.Batch(session.sessionId, sequence, reset, List.of(commands)));
    }

    private static boolean shows(HostSession session, String text) {
        return has(session.run("frame"), text);
    }

    private static boolean has(List<String> frame, String text) {
        // Matches the start of a text line by its quoted content. The closing quote keeps "first"
        // from matching a line for "first aid".
        return frame.stream().anyMatch(line -> line.startsWith("text \"" + text + "\""));
    }

    /** A right click in the middle of the first fill drawn in one of the colours. */
    private static String click(List<String> frame, String colours) {
        // The two dots after # skip the alpha byte, and colours is a regex alternation of
        // six-digit RGB values. For example, "fill 10,20..30,40 #FF224422" with 224422 gives
        // "click 20 30 1".
        Pattern fill = Pattern.compile("fill (-?\\d+),(-?\\d+)\\.\\.(-?\\d+),(-?\\d+) #..(" + colours + ")");
        for (String line : frame) {
            Matcher match = fill.matcher(line);
            if (!match.matches()) continue;
            // Integer division rounds toward zero, so an odd span such as 10..31 picks 20, the
            // lower of the two middle values.
            int x = (Integer.parseInt(match.group(1)) + Integer.parseInt(match.group(3))) / 2;
            int y = (Integer.parseInt(match.group(2)) + Integer.parseInt(match.group(4))) / 2;
            return "click " + x + " " + y + " 1";
        }
        throw new AssertionError("no fill in " + colours + ":\n" + String.join("\n", frame));
    }
}
