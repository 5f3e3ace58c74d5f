package nn.nexora.hud.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import nn.nexora.hud.protocol.Command;
import nn.nexora.hud.protocol.Wire;

/** J6: screen effects and particles, drawn on their HUD layer and over an open screen, then gone. */
class ScreenEffectsTest {
    /**
     * Prefix of the one-pixel top strip of the 640-wide frame; the color is left off so that any
     * alpha of the red edge matches.
     */
    private static final String EDGE = "fill 0,0..640,1 #";
    /**
     * The letterbox bars are 36 pixels high, 0.1 of the 360-pixel frame height, at the top and the
     * bottom.
     */
    private static final String LETTERBOX_TOP = "fill 0,0..640,36 #FF000000";
    private static final String LETTERBOX_BOTTOM = "fill 0,324..640,360 #FF000000";

    @Test
    void effectsAndParticlesDrawOnTheHudAndOverAScreenThenEnd() throws InterruptedException {
        HostSession session = HostSession.connect(HostSession.ALL);
        session.batch(
                new Command.ShowEffect(new Wire.Effect("fx", Wire.Layer.ABOVE_CHAT, 1, 0xFFFF0000, 1F, 4, 400)),
                new Command.ShowAdvancedEffect(new Wire.AdvancedEffect("fx", Wire.Layer.ABOVE_CHAT,
                        Wire.AdvancedEffectType.LETTERBOX, 0xFF000000, 1F, 4, 0.1F, 0.5F, 0.5F, Wire.Fill.LEFT_TO_RIGHT,
                        400, 0, 100, Wire.Easing.LINEAR)),
                new Command.ShowScreenParticles("fx", new Wire.ScreenParticles("burst", Wire.ParticlePattern.CONFETTI, 3,
                        1F, 1F, 0.1F, 2F, 400, List.of(0xFFFFFFFF), 5L, Wire.Easing.LINEAR)));
        // Taken after the batch is sent, so the final wait is measured from when the effects
        // started.
        long shown = System.nanoTime();
        Thread.sleep(40);

        List<String> frame = session.run("frame");
        assertTrue(HostSession.section(frame, "-- hud nxhud:below_chat").stream().noneMatch(line -> line.startsWith("fill")), frame::toString);
        List<String> hud = HostSession.section(frame, "-- hud nxhud:above_chat");
        // An edge line ending in #00FF0000 would be drawn fully transparent, so it would not show
        // the effect.
        assertTrue(hud.stream().anyMatch(line -> line.startsWith(EDGE) && !line.endsWith("#00FF0000")), hud::toString);
        assertTrue(hud.containsAll(List.of(LETTERBOX_TOP, LETTERBOX_BOTTOM)), hud::toString);
        assertEquals(3, particles(hud), hud::toString);

        // Opening a screen moves the effects off the HUD layer and into the screen section, as the
        // next asserts check.
        session.run("screen");
        frame = session.run("frame");
        hud = HostSession.section(frame, "-- hud nxhud:above_chat");
        assertTrue(hud.stream().noneMatch(line -> line.startsWith(EDGE) || line.equals(LETTERBOX_TOP)), hud::toString);
        List<String> screen = HostSession.section(frame, "-- screen");
        assertTrue(screen.stream().anyMatch(line -> line.startsWith(EDGE)), screen::toString);
        assertTrue(screen.containsAll(List.of(LETTERBOX_TOP, LETTERBOX_BOTTOM)), screen::toString);
        assertEquals(3, particles(screen), screen::toString);

        // Waits until 420 ms after the show, past the 400 ms the effects last; max(0) keeps the
        // sleep from going negative if the steps already took longer.
        Thread.sleep(Math.max(0, 420 - (System.nanoTime() - shown) / 1_000_000));
        frame = session.run("frame");
        assertTrue(frame.stream().noneMatch(line -> line.startsWith("fill")), frame::toString);
        session.run("close");
    }

    /**
     * Particles are told apart by their white color: the edge is red and the letterbox is black,
     * so neither is counted.
     */
    private static long particles(List<String> lines) {
        return lines.stream().filter(line -> line.startsWith("fill") && line.endsWith("FFFFFF")).count();
    }
}
