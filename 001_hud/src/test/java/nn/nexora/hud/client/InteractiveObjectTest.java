package nn.nexora.hud.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import nn.nexora.hud.protocol.Command;
import nn.nexora.hud.protocol.Message;
import nn.nexora.hud.protocol.Wire;

import org.junit.jupiter.api.Test;

/** J12 through the InteractiveObjectRenderer NxHudClient creates, driven by the host. */
class InteractiveObjectTest {
    private static final String NS = "j12test";
    /** Only this renderer's vertices; other renderers may draw what other test classes left. */
    private static final String OBJECT_VERTEX = "vertex nxhud:object_";

    private static Command put(String id, String dimension, double x, double z, float range) {
        // A 1×1×1 object at y 64. The test expects #FF0000FF when normal and #FF00FF00 when
        // hovered. The outline is off.
        return new Command.PutInteractiveObject(NS, new Wire.InteractiveObject(id, dimension, x, 64, z, 1, 1, 1, range,
                visual(0xFF0000FF), visual(0xFF00FF00), visual(0xFFFF0000), 0, false, 0xFFFFFFFF, 1, 0, false));
    }

    private static Wire.ObjectVisual visual(int color) {
        return new Wire.ObjectVisual(Wire.InteractiveShape.CUBE, "", "", color, 1);
    }

    /** The object actions of this test's namespace sent since the last call. */
    private static List<Wire.ObjectAction> actions(HostSession session, String id) {
        List<Message> sent = session.sent();
        // Fails if any action of this namespace names another object, so "far" and "nether" must
        // never get one.
        assertTrue(sent.stream().noneMatch(m -> m instanceof Message.ObjectAction a && a.namespace().equals(NS)
                && !a.id().equals(id)), () -> "actions for another object: " + sent);
        return sent.stream().filter(m -> m instanceof Message.ObjectAction a && a.namespace().equals(NS))
                .map(m -> {
                    Message.ObjectAction a = (Message.ObjectAction) m;
                    assertEquals(session.sessionId, a.sessionId());
                    return a.action();
                }).toList();
    }

    @Test
    void hoverPressExitNeverHoveredObjectsAndSceneResets() {
        HostSession session = HostSession.connect(HostSession.ALL);
        // "near" ahead at +z, "nether" behind in another dimension, "far" at -x beyond its 4-block range.
        session.batch(put("near", "minecraft:overworld", 0, 5, 8), put("nether", "minecraft:the_nether", 0, -5, 8),
                put("far", "minecraft:overworld", -10, 0, 4));
        // Drops the messages of the setup, so the first check sees only the frame's HOVER.
        session.sent();

        session.run("camera 0 64 0 0 0");
        List<String> frame = session.run("frame");
        assertEquals(List.of(Wire.ObjectAction.HOVER), actions(session, "near"));
        List<String> vertices = frame.stream().filter(line -> line.startsWith(OBJECT_VERTEX)).toList();
        // A drawn cube has at least 24 vertices: 6 faces of 4.
        assertTrue(vertices.size() >= 24 && vertices.stream().allMatch(line -> line.contains("#FF00FF00")),
                () -> "hovered cube not drawn: " + frame);
        // The cube centred at (0, 64, 5), seen from (0, 64, 0), has its maximum corner at
        // 0.5,0.5,5.5.
        assertTrue(vertices.stream().anyMatch(line -> line.contains(" 0.5,0.5,5.5 ")),
                () -> "no camera-relative vertex at the cube's corner: " + vertices);

        session.run("use");
        assertEquals(List.of(Wire.ObjectAction.PRESS), actions(session, "near"));

        // Turned toward the other dimension's object: EXIT, and it is neither hovered nor drawn.
        session.run("camera 0 64 0 180 0");
        List<String> away = session.run("frame");
        assertEquals(List.of(Wire.ObjectAction.EXIT), actions(session, "near"));
        assertTrue(away.stream().noneMatch(line -> line.startsWith(OBJECT_VERTEX)), () -> "drawn: " + away);

        // Looking at the object beyond its range: drawn, but never hovered or pressed; the game
        // takes that use click itself, so it presses nothing later either.
        session.run("camera 0 64 0 90 0");
        List<String> far = session.run("frame");
        session.run("use");
        session.run("camera 0 64 0 0 0");
        session.run("frame");
        // Looking back gives a single HOVER. The use click while "far" was in view adds no PRESS.
        assertEquals(List.of(Wire.ObjectAction.HOVER), actions(session, "near"));
        assertTrue(far.stream().anyMatch(line -> line.startsWith(OBJECT_VERTEX) && line.contains("#FF0000FF")),
                () -> "far object not drawn normally: " + far);

        // A new session's scene with the same object: the old hover goes without an EXIT, a use
        // click before the next frame presses nothing, and that frame reports HOVER again.
        session = HostSession.connect(HostSession.ALL);
        session.batch(put("near", "minecraft:overworld", 0, 5, 8));
        // The reset has already cleared the renderer's hovered key, so this click finds nothing to
        // press.
        session.run("use");
        assertEquals(List.of(), actions(session, "near"));
        session.run("frame");
        assertEquals(List.of(Wire.ObjectAction.HOVER), actions(session, "near"));
        session.run("use");
        assertEquals(List.of(Wire.ObjectAction.PRESS), actions(session, "near"));
        // A reset batch without it: nothing about the dropped object.
        session.send(new Message.Batch(session.sessionId, 2, true, List.of()));
        session.run("frame");
        assertEquals(List.of(), actions(session, "near"));
    }
}
