/*
 * Keeps navigation routes keyed by namespace and route id and draws them as line geometry in the
 * world. Callers add, replace or drop routes with put, remove, clear and reset, and initialize
 * hooks extract and render to two world render events. During extraction each stored route is
 * checked for expiry, dimension, distance and visibility. The routes that pass are copied into an
 * immutable Frame stored on the world render state under FRAME. The render step reads that Frame
 * back and emits beam, path and endpoint lines, choosing a depth-tested or a no-depth-test line
 * type per route.
 */
package nn.nexora.hud.client.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_10799;
import net.minecraft.class_12245;
import net.minecraft.class_12246;
import net.minecraft.class_12247;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4604;
import net.minecraft.class_638;

import nn.nexora.hud.protocol.Wire;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class RouteRenderer {
    public static final RouteRenderer INSTANCE = new RouteRenderer();
    /**
     * Carries the per-frame list from extract to render; render draws nothing when no frame was
     * stored.
     */
    private static final RenderStateDataKey<Frame> FRAME = RenderStateDataKey.create(() -> "nxhud:navigation_routes");
    /**
     * Both line types are built from the same pipeline setup and differ only in depth testing:
     * DEPTH_LINES uses less-or-equal testing, XRAY_LINES disables it. Neither writes depth.
     */
    private static final class_1921 DEPTH_LINES = lines("route_lines", false);
    private static final class_1921 XRAY_LINES = lines("route_lines_xray", true);
    /**
     * Insertion order matters because trim evicts from the front. Re-putting an existing key keeps
     * that key's original position in a LinkedHashMap, so a replaced route is still evicted by its
     * first insertion.
     */
    private final Map<Key, Entry> routes = new LinkedHashMap<>();
    private boolean initialized;

    private RouteRenderer() { }

    public void initialize() {
        // The initialized flag stops repeated calls from registering both listeners twice.
        if (initialized) return;
        initialized = true;
        WorldRenderEvents.END_EXTRACTION.register(this::extract);
        WorldRenderEvents.END_MAIN.register(this::render);
    }

    /**
     * Replaces any route with the same namespace and id and restarts its expiry clock. The now
     * value must come from System.nanoTime, because extract compares it against that clock.
     */
    public void put(String namespace, Wire.NavigationRoute route, long now) {
        routes.put(new Key(namespace, route.id()), new Entry(namespace, route, now));
        trim();
    }

    public void remove(String namespace, String id) {
        routes.remove(new Key(namespace, id));
    }

    public void clear(String namespace) {
        // Drops every route of one namespace; routes of other namespaces stay.
        routes.keySet().removeIf(key -> key.namespace.equals(namespace));
    }

    public void reset() {
        routes.clear();
    }

    /**
     * Caps storage at 512 routes by evicting the earliest-inserted keys, so adding a 513th new key
     * removes exactly one.
     */
    private void trim() {
        while (routes.size() > 512) routes.remove(routes.keySet().iterator().next());
    }

    private void extract(WorldExtractionContext context) {
        class_638 world = context.world();
        String dimension = world.method_27983().method_29177().toString();
        class_243 camera = context.camera().method_71156();
        Vector3fc forward = context.camera().method_19335();
        // The beam start is 0.15 times the camera's forward vector: forward (0, 0, 1) gives (0, 0,
        // 0.15).
        class_243 beamStart = new class_243(forward.x() * 0.15D, forward.y() * 0.15D, forward.z() * 0.15D);
        class_4604 frustum = context.frustum();
        long now = System.nanoTime();
        List<Renderable> values = new ArrayList<>();
        for (Iterator<Map.Entry<Key, Entry>> iterator = routes.entrySet().iterator(); iterator.hasNext();) {
            Entry entry = iterator.next().getValue();
            Wire.NavigationRoute route = entry.route;
            // A ttl of zero or less never expires. Otherwise the milliseconds are scaled to
            // nanoseconds, so ttl 5000 expires after 5,000,000,000 ns. Expired routes are removed
            // from the map here through the iterator.
            if (route.ttlMillis() > 0 && now - entry.startedAt >= route.ttlMillis() * 1_000_000L) {
                iterator.remove();
                continue;
            }
            // Routes in another dimension are kept but skipped. Empty routes are skipped because
            // bounds and render both read the first point.
            if (!route.dimension().equals(dimension) || route.points().isEmpty()) continue;
            List<class_243> worldPoints = route.points().stream()
                    .map(point -> new class_243(point.x(), point.y(), point.z())).toList();
            // The padding passed to method_1014 is at least 1, or twice the marker size when that
            // is larger: markerSize 3 gives 6.
            class_238 bounds = bounds(worldPoints).method_1014(Math.max(1F, route.markerSize() * 2F));
            // Skips routes whose bounds give a method_49271 result above 4096 * 4096 = 16,777,216
            // against the camera position.
            if (bounds.method_49271(camera) > 4096D * 4096D) continue;
            // A route with the beam bit skips the frustum test, because its beam starts beside the
            // camera even when the route's bounds are out of view.
            if ((route.parts() & Wire.ROUTE_BEAM) != 0 || frustum.method_23093(bounds)) {
                // Points are converted against the camera here, so the render pass works only from
                // the captured frame and never reads the map.
                List<class_243> points = worldPoints.stream().map(point -> point.method_1020(camera)).toList();
                values.add(new Renderable(points, beamStart, route.parts(), route.color(), route.thickness(), route.markerSize(), route.throughWalls()));
            }
        }
        // A fresh immutable frame is published every extraction, even when it is empty, so routes
        // dropped this frame are not drawn from stale data.
        context.worldState().setData(FRAME, new Frame(List.copyOf(values)));
    }

    private void render(WorldRenderContext context) {
        Frame frame = context.worldState().getData(FRAME);
        if (frame == null || frame.values.isEmpty()) return;
        class_4587.class_4665 pose = context.matrices().method_23760();
        for (Renderable route : frame.values) {
            class_4588 output = context.consumers().method_73477(route.throughWalls ? XRAY_LINES : DEPTH_LINES);
            // The beam joins beamStart to the first route point.
            if ((route.parts & Wire.ROUTE_BEAM) != 0) line(pose, output, route.beamStart, route.points.getFirst(), route.color, route.thickness);
            if ((route.parts & Wire.ROUTE_PATH) != 0) {
                // The path gets a ground cross at the first point and, for each segment, a line,
                // evenly spaced crosses along it and a cross at its end.
                drawGroundMarker(pose, output, route.points.getFirst(), route.markerSize, route.color, route.thickness);
                for (int index = 1; index < route.points.size(); index++) {
                    class_243 from = route.points.get(index - 1);
                    class_243 to = route.points.get(index);
                    line(pose, output, from, to, route.color, route.thickness);
                    double length = from.method_1022(to);
                    // Places one dot per two units of segment length, capped at 64. A 7-unit
                    // segment gives 3 dots, with fractions 1/4, 2/4 and 3/4 passed to
                    // method_35590.
                    int dots = Math.min(64, (int) (length / 2D));
                    for (int dot = 1; dot <= dots; dot++)
                        drawGroundMarker(pose, output, from.method_35590(to, (double) dot / (dots + 1)), route.markerSize, route.color, route.thickness);
                    drawGroundMarker(pose, output, to, route.markerSize, route.color, route.thickness);
                }
            }
            // The endpoint cross sits above the last point, with twice the marker size passed to
            // method_1031 as the y offset.
            if ((route.parts & Wire.ROUTE_MARKER) != 0) drawEndpoint(pose, output, route.points.getLast().method_1031(0D, route.markerSize * 2F, 0D), route.markerSize, route.color, route.thickness);
        }
    }

    /**
     * Folds every point into one box, starting from a zero-size box at the first point. The caller
     * must pass a non-empty list.
     */
    private static class_238 bounds(List<class_243> points) {
        class_243 first = points.getFirst();
        class_238 result = new class_238(first, first);
        for (int index = 1; index < points.size(); index++) result = result.method_991(new class_238(points.get(index), points.get(index)));
        return result;
    }

    private static void drawGroundMarker(class_4587.class_4665 pose, class_4588 output, class_243 point, float size, int color, float width) {
        // Draws a flat plus sign along x and z; the radius is 0.35 times size but never below
        // 0.04.
        float radius = Math.max(0.04F, size * 0.35F);
        line(pose, output, point.method_1031(-radius, 0D, 0D), point.method_1031(radius, 0D, 0D), color, width);
        line(pose, output, point.method_1031(0D, 0D, -radius), point.method_1031(0D, 0D, radius), color, width);
    }

    private static void drawEndpoint(class_4587.class_4665 pose, class_4588 output, class_243 point, float size, int color, float width) {
        // Draws a three-axis cross whose radius is size, with a minimum of 0.08.
        float radius = Math.max(0.08F, size);
        line(pose, output, point.method_1031(-radius, 0D, 0D), point.method_1031(radius, 0D, 0D), color, width);
        line(pose, output, point.method_1031(0D, -radius, 0D), point.method_1031(0D, radius, 0D), color, width);
        line(pose, output, point.method_1031(0D, 0D, -radius), point.method_1031(0D, 0D, radius), color, width);
    }

    private static void line(class_4587.class_4665 pose, class_4588 output, class_243 from, class_243 to, int color, float width) {
        Vector3f normal = new Vector3f((float) (to.field_1352 - from.field_1352), (float) (to.field_1351 - from.field_1351), (float) (to.field_1350 - from.field_1350));
        // Segments whose squared length is below 1e-8 (about 1e-4 long) are dropped because a zero
        // vector cannot be normalized. Both vertices carry the unit direction as their normal.
        if (normal.lengthSquared() < 1.0e-8F) return;
        normal.normalize();
        output.method_56824(pose, (float) from.field_1352, (float) from.field_1351, (float) from.field_1350).method_39415(color).method_61959(pose, normal).method_75298(width);
        output.method_56824(pose, (float) to.field_1352, (float) to.field_1351, (float) to.field_1350).method_39415(color).method_61959(pose, normal).method_75298(width);
    }

    private static class_1921 lines(String name, boolean xray) {
        var pipeline = class_10799.method_67887(RenderPipeline.builder(class_10799.field_56859)
                .withLocation(class_2960.method_60655("nxhud", "pipeline/" + name))
                .withDepthTestFunction(xray ? DepthTestFunction.NO_DEPTH_TEST : DepthTestFunction.LEQUAL_DEPTH_TEST)
                .withDepthWrite(false)
                .build());
        var setup = class_12247.method_75927(pipeline).method_75930(class_12245.field_63976).method_75931(class_12246.field_63980).method_75938();
        return class_1921.method_75940("nxhud:" + name, setup);
    }

    private record Key(String namespace, String id) { }
    private record Entry(String namespace, Wire.NavigationRoute route, long startedAt) { }
    private record Renderable(List<class_243> points, class_243 beamStart, int parts, int color, float thickness, float markerSize, boolean throughWalls) { }
    private record Frame(List<Renderable> values) { }
}
