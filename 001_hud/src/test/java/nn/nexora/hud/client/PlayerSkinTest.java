/*
 * Exercises skin delivery by hash over the game connection. Two players are given skins. The
 * client asks the server for both hashes, gets one PNG in two chunks and an error for the other,
 * and, over polled ticks, reports a status for each. The test then checks that the assembled image
 * was registered as a 64x64 texture. It also checks that the ready skin replaces the fallback for
 * its player and that the failed player gets the fallback object back unchanged.
 */
package nn.nexora.hud.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_12079;
import net.minecraft.class_2960;
import net.minecraft.class_7920;
import net.minecraft.class_8685;

import nn.nexora.hud.protocol.Command;
import nn.nexora.hud.protocol.Message;
import nn.nexora.hud.protocol.Wire;

import org.junit.jupiter.api.Test;

/** Job J8: with skin asset transfer negotiated, skins come as chunks from the server, not over HTTPS. */
class PlayerSkinTest {
    @Test
    void chunkedSkinIsReadyAndOverridesAndAnAssetErrorIsReported() throws Exception {
        HostSession session = HostSession.connect(HostSession.ALL);
        // The low 24 bits of the clock vary the colour, so the PNG and its hash differ from run to
        // run.
        int colour = (int) (System.nanoTime() & 0xFFFFFF);
        byte[] png = LocalServers.png(64, 64, colour);
        String sha = LocalServers.sha256(png);
        // Flipping the low byte of the colour gives a different image and hash. That PNG is never
        // sent, only its hash.
        String missingSha = LocalServers.sha256(LocalServers.png(64, 64, colour ^ 0xFF));
        UUID player = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        session.batch(skin(player, sha, Wire.PlayerSkinModel.SLIM), skin(other, missingSha, Wire.PlayerSkinModel.CLASSIC));
        // Both requests go out before any chunk arrives, in the order of the commands in the
        // batch.
        assertEquals(List.of(new Message.SkinAssetRequest(session.sessionId, sha), new Message.SkinAssetRequest(session.sessionId, missingSha)),
                session.sent());

        // The PNG is split at half its length. Each chunk carries the full length and its own
        // offset, 0 and then half.
        int half = png.length / 2;
        session.send(new Message.SkinAssetChunk(session.sessionId, sha, png.length, 0, Arrays.copyOf(png, half)));
        List<String> output = new ArrayList<>(session.send(
                new Message.SkinAssetChunk(session.sessionId, sha, png.length, half, Arrays.copyOfRange(png, half, png.length))));
        output.addAll(session.send(new Message.SkinAssetError(session.sessionId, missingSha, "no such skin on the server")));
        List<Message> sent = new ArrayList<>();
        // Statuses may arrive on later ticks, so ticks are run and outgoing messages gathered
        // until there are two. The tick output is kept for the texture check.
        LocalServers.poll(() -> {
            output.addAll(session.run("tick"));
            sent.addAll(session.sent());
            return sent.size();
        }, count -> count == 2);
        // Compared as sets, since the two statuses may arrive in either order.
        assertEquals(Set.of(new Message.SkinStatus(session.sessionId, "t8", player, sha, true, ""),
                new Message.SkinStatus(session.sessionId, "t8", other, missingSha, false, "no such skin on the server")), Set.copyOf(sent));

        class_2960 texture = class_2960.method_60655("nxhud", "textures/remote/" + sha + ".png");
        assertTrue(output.stream().anyMatch(line -> line.startsWith("texture registered " + texture + ": ") && line.endsWith(" 64x64")),
                String.join("\n", output));
        class_2960 vanilla = class_2960.method_60655("minecraft", "skins/vanilla");
        // A fallback built on the vanilla texture. The assertSame below needs this exact object
        // back for the player whose skin failed.
        class_8685 fallback = class_8685.method_74884(new class_12079.class_10726(vanilla, vanilla), null, null, class_7920.field_41123);
        // The override names the texture registered from the assembled chunks, not the fallback's
        // texture.
        assertEquals("skin " + texture + " field_41122", NxHudClient.skinFor(player, fallback).toString());
        assertSame(fallback, NxHudClient.skinFor(other, fallback));
    }

    private static Command skin(UUID player, String sha, Wire.PlayerSkinModel model) {
        return new Command.SetPlayerSkin("t8", new Wire.PlayerSkin(player,
                new Wire.ImageAsset("https://203.0.113.7/skins/" + player + ".png", sha), model));
    }
}
