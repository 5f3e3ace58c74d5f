/*
 * Each world frame, extract keeps only HudState's interactive objects in the current dimension and
 * casts a ray from the camera to pick the nearest hit within that object's interaction range. It
 * sends EXIT and then HOVER when that choice changes. It then builds camera-relative Renderables
 * (filled boxes, model cuboids, billboard quads and an optional ESP outline), sorts them far to
 * near and stores them as a Frame in the world render state. render reads that Frame after the
 * main pass and draws it. tick drains use-key clicks while an object is hovered and sends PRESS.
 * hovered and resets are shared by extract and tick, and both first drop the hover when HudState
 * has been reset.
 */
package nn.nexora.hud.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

import nn.nexora.hud.client.state.HudState;
import nn.nexora.hud.protocol.Wire;

import org.joml.Vector3f;

/**
 * Draws the interactive objects of HudState, tracks the one the camera looks at and reports
 * HOVER, EXIT and PRESS for it.
 */
public final class InteractiveObjectRenderer {
    /**
     * Carries the Frame from extract to render through the world render state, so drawing uses
     * only what extraction built for the same frame.
     */
    private static final RenderStateDataKey<Frame> FRAME = RenderStateDataKey.create(() -> "nxhud:interactive_objects");
    private static final class_1921 FILL = WorldHighlightRenderer.fill("object_fill", false);
    /**
     * Which of these two line layers is used depends on each object's espThroughWalls flag.
     */
    private static final class_1921 DEPTH_LINES = WorldHighlightRenderer.lines("object_lines", false);
    private static final class_1921 XRAY_LINES = WorldHighlightRenderer.lines("object_lines_xray", true);

    private final HudState state;
    private final ActionSink actions;
    /**
     * Parsed MODEL cuboids by modelJson, in 0..1 box units; an empty list means "draw as CUBE".
     */
    private final Map<String, List<float[]>> models = new HashMap<>();
    /**
     * The key, not the entry, is kept: a re-put object gets a new entry, and a removed one must
     * still get its EXIT. A reset of the state drops it without an EXIT.
     */
    private HudState.Key hovered;
    /**
     * HudState.resets() as last seen; forgetResetScene compares the two.
     */
    private int resets;

    public InteractiveObjectRenderer(HudState state, ActionSink actions) {
        this.state = state;
        this.actions = actions;
    }

    /**
     * Registers the three handlers each time it is called.
     */
    public void initialize() {
        WorldRenderEvents.END_EXTRACTION.register(this::extract);
        WorldRenderEvents.END_MAIN.register(this::render);
        ClientTickEvents.START_CLIENT_TICK.register(this::tick);
    }

    /**
     * Finds the hovered object, reports a change of it and builds the camera-relative frame.
     */
    private void extract(WorldExtractionContext context) {
        // Runs before the hover comparison, so a key kept from before a reset is dropped instead
        // of getting an EXIT.
        forgetResetScene();
        String dimension = context.world().method_27983().method_29177().toString();
        class_243 camera = context.camera().method_71156();
        // Normalised so that hitDistance returns distances in blocks, which can then be compared
        // with interactionRange.
        Vector3f forward = new Vector3f(context.camera().method_19335()).normalize();
        long now = System.nanoTime();
        List<HudState.InteractiveObjectEntry> entries = state.interactiveObjects(now).stream()
                .filter(entry -> entry.value().dimension().equals(dimension))
                .toList();

        HudState.Key nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (HudState.InteractiveObjectEntry entry : entries) {
            double distance = hitDistance(camera, forward, entry.value());
            // A miss returns -1 and fails the first test, and the strict < keeps the earlier of
            // two equally near entries.
            if (distance >= 0.0D && distance <= entry.value().interactionRange() && distance < nearestDistance) {
                nearest = entry.key();
                nearestDistance = distance;
            }
        }
        // A move from object A straight to object B sends EXIT for A, then HOVER for B; a null on
        // either side skips that message.
        if (!Objects.equals(nearest, hovered)) {
            if (hovered != null) actions.send(hovered.namespace(), hovered.id(), Wire.ObjectAction.EXIT);
            if (nearest != null) actions.send(nearest.namespace(), nearest.id(), Wire.ObjectAction.HOVER);
            hovered = nearest;
        }

        // The billboard's right and up axes follow the camera; looking straight up or down falls
        // back to the x axis as right.
        Vector3f right = new Vector3f(forward).cross(0.0F, 1.0F, 0.0F);
        // Looking straight up or down makes the cross product nearly zero, so a fixed axis is
        // substituted before normalising.
        if (right.lengthSquared() < 1.0e-6F) right.set(1.0F, 0.0F, 0.0F);
        right.normalize();
        // With forward (0,0,1), right is (-1,0,0) and up is (0,1,0), so the billboard stays
        // upright.
        Vector3f up = new Vector3f(right).cross(forward).normalize();

        List<Renderable> values = new ArrayList<>();
        for (HudState.InteractiveObjectEntry entry : entries) {
            // Written each frame, so the entry's hovered flag follows the ray pick; a press takes
            // precedence over hover when the visual is chosen.
            entry.hovered(entry.key().equals(hovered));
            Wire.InteractiveObject object = entry.value();
            Wire.ObjectVisual visual = entry.pressed(now) ? object.pressed()
                    : entry.hovered() ? object.hovered() : object.normal();
            // Vertices are built relative to the camera, so the pose matrix needs no world
            // translation.
            double x = object.x() - camera.field_1352;
            double y = object.y() - camera.field_1351;
            double z = object.z() - camera.field_1350;
            class_238 box = box(x, y, z, object.width(), object.height(), object.depth(), 1.0F);
            // box is the unscaled outline used for ESP, and scaled is what is filled.
            class_238 scaled = box(x, y, z, object.width(), object.height(), object.depth(), visual.scale());
            // Culled by a cube of the largest side, which also holds a turned billboard.
            float size = Math.max(object.width(), Math.max(object.height(), object.depth())) * Math.max(1.0F, visual.scale());
            // The frustum test takes world coordinates, not the camera-relative x, y and z; for
            // example, a 1×2×1 object at scale 1.5 is tested as a 3-block cube.
            if (!context.frustum().method_23093(box(object.x(), object.y(), object.z(), size, size, size, 1.0F))) continue;

            List<class_238> boxes = new ArrayList<>();
            List<class_243> quad = List.of();
            // An unreadable model caches an empty list, so it is drawn as a plain scaled cube.
            List<float[]> cuboids = visual.shape() == Wire.InteractiveShape.MODEL
                    ? models.computeIfAbsent(visual.modelJson(), InteractiveObjectRenderer::parseModel)
                    : List.of();
            if (visual.shape() == Wire.InteractiveShape.BILLBOARD) {
                float halfWidth = object.width() * visual.scale() / 2.0F;
                float halfHeight = object.height() * visual.scale() / 2.0F;
                // Corners run bottom-left, bottom-right, top-right, top-left in the right/up
                // plane.
                quad = List.of(corner(x, y, z, right, -halfWidth, up, -halfHeight),
                        corner(x, y, z, right, halfWidth, up, -halfHeight),
                        corner(x, y, z, right, halfWidth, up, halfHeight),
                        corner(x, y, z, right, -halfWidth, up, halfHeight));
            } else if (cuboids.isEmpty()) {
                boxes.add(scaled);
            } else {
                // Model units 0..16 (stored as 0..1) span the scaled box from its minimum corner.
                double sx = scaled.field_1320 - scaled.field_1323;
                double sy = scaled.field_1325 - scaled.field_1322;
                double sz = scaled.field_1324 - scaled.field_1321;
                for (float[] c : cuboids) {
                    boxes.add(new class_238(
                            scaled.field_1323 + c[0] * sx, scaled.field_1322 + c[1] * sy, scaled.field_1321 + c[2] * sz,
                            scaled.field_1323 + c[3] * sx, scaled.field_1322 + c[4] * sy, scaled.field_1321 + c[5] * sz));
                }
            }
            // The ESP outline is null unless object.esp() is true, which tells render to skip the
            // lines.
            values.add(new Renderable(boxes, quad, visual.color(), object.esp() ? box : null, object.espColor(),
                    object.espThickness(), object.espGlow(), object.espThroughWalls(), x * x + y * y + z * z));
        }
        // Farthest first, so translucent faces are emitted back to front.
        values.sort(Comparator.comparingDouble(Renderable::distanceSquared).reversed());
        // Caps the cache; Renderables built this frame keep their own reference to the cuboid
        // lists they used.
        if (models.size() > 64) models.clear();
        context.worldState().setData(FRAME, new Frame(List.copyOf(values)));
    }

    private void render(WorldRenderContext context) {
        Frame frame = context.worldState().getData(FRAME);
        // There is no frame when no extraction stored one, and an empty frame has nothing to draw.
        if (frame == null || frame.values().isEmpty()) return;
        class_4587.class_4665 pose = context.matrices().method_23760();
        for (Renderable value : frame.values()) {
            class_4588 fill = context.consumers().method_73477(FILL);
            for (class_238 box : value.boxes()) WorldHighlightRenderer.drawFilledBox(pose, fill, box, value.color());
            if (!value.quad().isEmpty()) {
                class_243 a = value.quad().get(0), b = value.quad().get(1), c = value.quad().get(2), d = value.quad().get(3);
                WorldHighlightRenderer.quad(pose, fill, value.color(),
                        (float) a.field_1352, (float) a.field_1351, (float) a.field_1350,
                        (float) b.field_1352, (float) b.field_1351, (float) b.field_1350,
                        (float) c.field_1352, (float) c.field_1351, (float) c.field_1350,
                        (float) d.field_1352, (float) d.field_1351, (float) d.field_1350);
            }
            if (value.esp() == null) continue;

            class_4588 lines = context.consumers().method_73477(value.espThroughWalls() ? XRAY_LINES : DEPTH_LINES);
            // Glow as WorldHighlightRenderer draws it: three wider, fainter layers under the line,
            // widest and faintest first.
            if (value.espGlow() > 0.0F) {
                // Worked values: layer 3 has alpha 0.04 and width thickness+2·glow; layer 1 has
                // alpha 0.04+0.18·(4/9)=0.12 and width thickness+glow·2/3.
                for (int layer = 3; layer >= 1; layer--) {
                    float progress = layer / 3.0F;
                    float alpha = 0.04F + 0.18F * (1.0F - progress) * (1.0F - progress);
                    WorldHighlightRenderer.drawBox(pose, lines, value.esp(), false, 0.0F,
                            WorldHighlightRenderer.multiplyAlpha(value.espColor(), alpha),
                            value.espThickness() + value.espGlow() * 2.0F * progress);
                }
            }
            // The solid outline is drawn last, on top of the glow layers.
            WorldHighlightRenderer.drawBox(pose, lines, value.esp(), false, 0.0F, value.espColor(), value.espThickness());
        }
    }

    /**
     * A use click while an object is hovered presses it; every queued click is consumed at the
     * start of the tick, before the game's input handling, so the game does not also use the held
     * item.
     */
    private void tick(class_310 client) {
        forgetResetScene();
        if (hovered == null) return;
        long now = System.nanoTime();
        // If the hovered object has gone, the method returns before the clicks are drained, so the
        // game still receives them.
        HudState.InteractiveObjectEntry entry = state.interactiveObjects(now).stream()
                .filter(value -> value.key().equals(hovered))
                .findFirst()
                .orElse(null);
        if (entry == null) return;
        class_304 use = client.field_1690.field_1904;
        boolean clicked = false;
        while (use.method_1436()) clicked = true;
        if (!clicked) return;
        entry.press(now);
        actions.send(hovered.namespace(), hovered.id(), Wire.ObjectAction.PRESS);
    }

    private void forgetResetScene() {
        if (resets == state.resets()) return;
        resets = state.resets();
        hovered = null;
    }

    /**
     * Distance along the unit ray to where it enters the object's box, 0 from inside, or -1 when
     * the ray misses it or the box lies behind.
     */
    private static double hitDistance(class_243 origin, Vector3f direction, Wire.InteractiveObject object) {
        // Slab test: each axis narrows [near, far] to where the ray lies between the box's two
        // faces on that axis.
        double[] from = {origin.field_1352, origin.field_1351, origin.field_1350};
        double[] centre = {object.x(), object.y(), object.z()};
        double[] half = {object.width() / 2.0D, object.height() / 2.0D, object.depth() / 2.0D};
        double[] step = {direction.x, direction.y, direction.z};
        double near = 0.0D;
        double far = Double.MAX_VALUE;
        for (int axis = 0; axis < 3; axis++) {
            double min = centre[axis] - half[axis] - from[axis];
            double max = centre[axis] + half[axis] - from[axis];
            // On an axis the ray runs parallel to, it either lies inside that slab or misses the
            // box entirely.
            if (Math.abs(step[axis]) < 1.0e-9D) {
                if (min > 0.0D || max < 0.0D) return -1.0D;
                continue;
            }
            double t0 = min / step[axis];
            double t1 = max / step[axis];
            // Because near starts at 0, a box entirely behind the camera makes far negative, which
            // then fails near > far. Example: a camera at the origin facing +z and a unit box
            // centred at z=5 give t from 4.5 to 5.5, so the result is 4.5.
            near = Math.max(near, Math.min(t0, t1));
            far = Math.min(far, Math.max(t0, t1));
            if (near > far) return -1.0D;
        }
        return near;
    }

    /**
     * Reads the from/to pairs of a block-model-style "elements" array; anything unreadable gives
     * an empty list.
     */
    private static List<float[]> parseModel(String json) {
        try {
            List<float[]> cuboids = new ArrayList<>();
            // A missing "elements", "from" or "to", or an element of the wrong type, throws a
            // RuntimeException, which the catch turns into an empty list.
            for (JsonElement element : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("elements")) {
                JsonArray from = element.getAsJsonObject().getAsJsonArray("from");
                JsonArray to = element.getAsJsonObject().getAsJsonArray("to");
                float[] cuboid = new float[6];
                for (int axis = 0; axis < 3; axis++) {
                    // Example: from [0,0,0] to [16,8,16] becomes 0,0,0,1,0.5,1.
                    cuboid[axis] = from.get(axis).getAsFloat() / 16.0F;
                    cuboid[axis + 3] = to.get(axis).getAsFloat() / 16.0F;
                }
                cuboids.add(cuboid);
            }
            return List.copyOf(cuboids);
        } catch (RuntimeException unreadable) {
            return List.of();
        }
    }

    /**
     * x, y and z are the box centre; width 1 at scale 2 gives a span of ±1 around it.
     */
    private static class_238 box(double x, double y, double z, float width, float height, float depth, float scale) {
        double hx = width * scale / 2.0D;
        double hy = height * scale / 2.0D;
        double hz = depth * scale / 2.0D;
        return new class_238(x - hx, y - hy, z - hz, x + hx, y + hy, z + hz);
    }

    private static class_243 corner(double x, double y, double z, Vector3f right, float along, Vector3f up, float above) {
        return new class_243(x + right.x * along + up.x * above, y + right.y * along + up.y * above,
                z + right.z * along + up.z * above);
    }

    /**
     * Where the object actions go; ClientConnection.objectAction fits it.
     */
    @FunctionalInterface
    public interface ActionSink {
        void send(String namespace, String id, Wire.ObjectAction action);
    }

    /**
     * distanceSquared is the camera-relative squared distance and is used only for the
     * back-to-front sort.
     */
    private record Renderable(List<class_238> boxes, List<class_243> quad, int color, class_238 esp, int espColor,
                              float espThickness, float espGlow, boolean espThroughWalls, double distanceSquared) { }

    private record Frame(List<Renderable> values) { }
}
