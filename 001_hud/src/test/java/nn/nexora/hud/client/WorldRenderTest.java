package nn.nexora.hud.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import nn.nexora.hud.protocol.Command;
import nn.nexora.hud.protocol.Wire;

/** J10 highlights and J11 routes: the vertices the world render events print, camera-relative. */
class WorldRenderTest {
    private static final String OVERWORLD = "minecraft:overworld";
    private static final String LINES = "vertex nxhud:world_highlight_lines ";

    @Test
    void entityAndBlockHighlightsDrawAroundTheirTargetsAndFadeOutWhenRemoved() throws InterruptedException {
        HostSession session = HostSession.connect(HostSession.ALL);
        UUID entity = new UUID(0, 42);
        // With the camera at 0,64,0, every vertex prints relative to it: world y 64 becomes 0.
        session.run("camera 0 64 0 0 0");
        // The entity stands at world 0.5,64,8, so the expected vertices below are centred on x 0.5
        // and z 8 around the camera.
        session.run("entity " + entity + " 0.5 64 8");
        session.batch(
                new Command.PutHighlight("hl", highlight("mob", new Wire.EntityTarget(entity), 0xFF00FF00, Wire.HIGHLIGHT_FILL)),
                new Command.PutHighlight("hl", highlight("ore", new Wire.BlockTarget(0, 64, 5), 0xFFFF0000, 0)));

        List<String> frame = session.run("frame");
        // The block spans 0..1, 0..1, 5..6 and the entity's 0.6 x 1.8 box 0.2..0.8, 0..1.8, 7.7..8.3 from the camera.
        assertTrue(frame.stream().anyMatch(line -> line.startsWith(LINES + "0,0,5 #FFFF0000")), frame::toString);
        assertTrue(frame.stream().anyMatch(line -> line.startsWith(LINES + "1,1,6 #FFFF0000")), frame::toString);
        assertTrue(frame.stream().anyMatch(line -> line.startsWith(LINES + "0.2,0,7.7 #FF00FF00")), frame::toString);
        assertTrue(frame.stream().anyMatch(line -> line.startsWith(LINES + "0.8,1.8,8.3 #FF00FF00")), frame::toString);
        // The fill takes the outline color at alpha 0x80, about half of 0xFF.
        assertTrue(frame.contains("vertex nxhud:world_highlight_fill 0.2,0,7.7 #8000FF00"), frame::toString);
        // The ore's effects are 0, so it has outline lines but no fill.
        assertFalse(frame.stream().anyMatch(line -> line.startsWith("vertex nxhud:world_highlight_fill") && line.contains("FF0000")));

        session.batch(new Command.RemoveHighlight("hl", "mob"), new Command.RemoveHighlight("hl", "ore"));
        // About 100 ms into the 400 ms fade-out, the vertices are still drawn but no longer at
        // full alpha.
        Thread.sleep(100);
        List<String> fading = session.run("frame").stream().filter(line -> line.startsWith("vertex nxhud:world_highlight")).toList();
        assertFalse(fading.isEmpty());
        assertTrue(fading.stream().noneMatch(line -> line.contains(" #FF")), fading::toString);
        // 450 ms after removal the fade is over and nothing of either highlight is left.
        Thread.sleep(350);
        assertTrue(session.run("frame").stream().noneMatch(line -> line.startsWith("vertex nxhud:world_highlight")));
    }

    @Test
    void aRouteDrawsItsPathAndMarkerOnlyInTheWorldsDimension() {
        HostSession session = HostSession.connect(HostSession.ALL);
        session.run("camera 0 64 0 0 0");
        List<Wire.RoutePoint> points = List.of(new Wire.RoutePoint(0, 64, 4), new Wire.RoutePoint(0, 64, 10));
        // Both parts are set, so each route draws its path and its marker.
        int parts = Wire.ROUTE_PATH | Wire.ROUTE_MARKER;
        session.batch(
                new Command.PutNavigationRoute("nav", new Wire.NavigationRoute("here", OVERWORLD, points, parts,
                        0xFF00FFFF, 2F, 0.5F, false, 0)),
                new Command.PutNavigationRoute("nav", new Wire.NavigationRoute("there", "minecraft:the_nether", points,
                        parts, 0xFFFF00FF, 2F, 0.5F, false, 0)));

        List<String> routes = session.run("frame").stream().filter(line -> line.startsWith("vertex nxhud:route_lines ")).toList();
        // The path runs 0,0,4 to 0,0,10; the marker is a cross of half-width 0.5 raised to 0,1,10.
        for (String point : List.of("0,0,4", "0,0,10", "-0.5,1,10", "0.5,1,10", "0,0.5,10", "0,1.5,10")) {
            assertTrue(routes.stream().anyMatch(line -> line.startsWith("vertex nxhud:route_lines " + point + " #FF00FFFF")),
                    point + " in " + routes);
        }
        // The nether route has its own color, so any line in it would show that a route outside
        // the camera's dimension was drawn.
        assertTrue(routes.stream().noneMatch(line -> line.contains("#FFFF00FF")), routes::toString);
    }

    /**
     * Static color, scale 1 and no offset, so vertices land exactly on the target bounds; the 400
     * ms of its Animation is the span the removal test times its frames against.
     */
    private static Wire.WorldHighlight highlight(String id, Wire.HighlightTarget target, int color, int effects) {
        Wire.AnimatedValue one = new Wire.AnimatedValue(1, 1, 0, Wire.Easing.LINEAR);
        return new Wire.WorldHighlight(id, OVERWORLD, target,
                new Wire.HighlightColor(color, color, 0, Wire.Easing.LINEAR, Wire.HighlightColorMode.STATIC), one,
                new Wire.AnimatedValue(0, 0, 0, Wire.Easing.LINEAR), 1, one, 0.5F, effects, false, 0F, 0.25F, 0F, 0F, 64F,
                0F, new Wire.Animation(0, 0, 400, Wire.Easing.LINEAR), 0);
    }
}
