/*
 * Turns the animated world highlights held in HudState into lines, fills, tracers and beams drawn
 * around entities and blocks. The extraction callback reads the highlights once per frame. It
 * drops any in another dimension, out of distance range, outside the frustum or faded out, and
 * resolves the geometry of the rest. It shifts that geometry to camera-relative coordinates and
 * stores it, sorted farthest first, in the frame's world state under FRAME. The later END_MAIN
 * callback reads that Frame back and emits quads and line segments into depth-tested or
 * no-depth-test render layers. initialize must run first, since nothing is registered until it
 * does.
 */
package nn.nexora.hud.client.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_10799;
import net.minecraft.class_12245;
import net.minecraft.class_12246;
import net.minecraft.class_12247;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4604;
import net.minecraft.class_638;

import nn.nexora.hud.client.state.AnimatedElement;
import nn.nexora.hud.client.state.AnimatedHighlight;
import nn.nexora.hud.client.state.HudState;
import nn.nexora.hud.protocol.Wire;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class WorldHighlightRenderer {
    /**
     * Carries the extracted Frame from extract to render through the world render state. render
     * returns early when nothing is stored under it.
     */
    private static final RenderStateDataKey<Frame> FRAME = RenderStateDataKey.create(() -> "nxhud:world_highlights");
    /**
     * The four layers are built once per class load. Each is a line or fill layer, either
     * depth-tested or with no depth test, and throughWalls picks the no-depth-test pair.
     */
    private static final class_1921 DEPTH_LINES = lines("world_highlight_lines", false);
    private static final class_1921 XRAY_LINES = lines("world_highlight_lines_xray", true);
    private static final class_1921 DEPTH_FILL = fill("world_highlight_fill", false);
    private static final class_1921 XRAY_FILL = fill("world_highlight_fill_xray", true);

    /**
     * Index pairs into the eight-point array built in drawBox. Bit 0 of an index selects the
     * second x, bit 1 the second y and bit 2 the second z. The first four pairs ring the first-z
     * face, the next four ring the second-z face, and the last four join the two rings.
     */
    private static final int[][] BOX_EDGES = {
            {0, 1}, {1, 3}, {3, 2}, {2, 0},
            {4, 5}, {5, 7}, {7, 6}, {6, 4},
            {0, 4}, {1, 5}, {2, 6}, {3, 7}
    };

    /**
     * Source of the animated highlights, queried with a single timestamp per extraction.
     */
    private final HudState state;

    public WorldHighlightRenderer(HudState state) {
        this.state = state;
    }

    /**
     * Registering more than once would run render more than once per frame, so each highlight
     * would be drawn repeatedly.
     */
    public void initialize() {
        WorldRenderEvents.END_EXTRACTION.register(this::extract);
        WorldRenderEvents.END_MAIN.register(this::render);
    }

    private void extract(WorldExtractionContext context) {
        class_638 world = context.world();
        class_4184 camera = context.camera();
        class_243 cameraPosition = camera.method_71156();
        String dimension = world.method_27983().method_29177().toString();
        float partialTick = context.tickCounter().method_60637(true);
        // One timestamp serves every highlight, so alpha, opacity, colour, thickness and glow all
        // animate from the same clock.
        long now = System.nanoTime();
        class_4604 frustum = context.frustum();
        List<Renderable> renderables = new ArrayList<>();

        for (AnimatedHighlight animated : state.highlights(now)) {
            Wire.WorldHighlight value = animated.current();
            if (!value.dimension().equals(dimension)) {
                continue;
            }

            // A null result means the entity is missing or removed, or the block position was
            // rejected by the world, so the highlight is skipped for this frame.
            TargetGeometry geometry = geometry(
                    world,
                    value.target(),
                    partialTick,
                    (value.effects() & Wire.HIGHLIGHT_ARMOR) != 0
            );
            if (geometry == null) {
                continue;
            }

            class_238 bounds = geometry.bounds().method_1014(value.padding());
            // Takes the square root of the squared distance from the camera to the padded bounds,
            // so the range and fade checks below work in plain distance.
            double distance = Math.sqrt(bounds.method_49271(cameraPosition));
            // The frustum test uses the padded bounds grown by a further 0.05.
            if (distance < value.minDistance()
                    || distance > value.maxDistance()
                    || !frustum.method_23093(bounds.method_1014(0.05))) {
                continue;
            }

            // Final alpha is the element's own animation alpha times the animated opacity, then
            // times a linear fade over the last fadeDistance before maxDistance. For example,
            // maxDistance 64, fadeDistance 16 and distance 60 gives 60 > 48, so the factor is (64
            // - 60) / 16 = 0.25.
            float alpha = animated.alpha(now)
                    * evaluate(value.opacity(), animated.elapsedMillis(now));
            if (value.fadeDistance() > 0.0F && distance > value.maxDistance() - value.fadeDistance()) {
                alpha *= (float) ((value.maxDistance() - distance) / value.fadeDistance());
            }
            alpha = AnimatedElement.clamp(alpha);
            // A highlight that has fully faded contributes nothing and is dropped before any
            // geometry is translated.
            if (alpha <= 0.001F) {
                continue;
            }

            long elapsed = animated.elapsedMillis(now);
            // The colour's own alpha byte is scaled by the computed alpha, so a translucent base
            // colour stays proportionally translucent.
            int color = multiplyAlpha(evaluate(value.color(), elapsed), alpha);
            float thickness = evaluate(value.thickness(), elapsed);
            float glow = evaluate(value.glowRadius(), elapsed);

            // Bounds, parts and model faces are all shifted by minus the camera position. The
            // stored geometry is therefore camera-relative, and render draws it through the
            // current pose without further translation.
            class_238 relative = bounds.method_989(
                    -cameraPosition.field_1352,
                    -cameraPosition.field_1351,
                    -cameraPosition.field_1350
            );
            List<class_238> parts = geometry.parts().stream()
                    .map(part -> part.method_989(
                            -cameraPosition.field_1352,
                            -cameraPosition.field_1351,
                            -cameraPosition.field_1350
                    ))
                    .toList();
            List<ModelHighlightGeometry.ModelFace> modelFaces = geometry.modelFaces().stream()
                    .map(face -> face.move(
                            -cameraPosition.field_1352,
                            -cameraPosition.field_1351,
                            -cameraPosition.field_1350
                    ))
                    .toList();
            // Outline segments are computed once here rather than per glow layer. They exist only
            // when model faces exist and the outline is not disabled, and the internal-lines flag
            // is passed through.
            List<ModelHighlightGeometry.ModelSegment> modelOutline = !modelFaces.isEmpty()
                    && (value.effects() & Wire.HIGHLIGHT_NO_OUTLINE) == 0
                    ? ModelHighlightGeometry.lines(
                    modelFaces,
                    class_243.field_1353,
                    (value.effects() & Wire.HIGHLIGHT_INTERNAL_LINES) != 0
            )
                    : List.of();
            class_243 center = relative.method_1005();
            Vector3fc forward = camera.method_19335();
            // The tracer starts 0.15 units along the camera's forward vector from the camera,
            // which sits at the origin in camera-relative space.
            class_243 tracerStart = new class_243(
                    forward.x() * 0.15,
                    forward.y() * 0.15,
                    forward.z() * 0.15
            );
            // cameraDepth is the dot product of the relative centre with the forward vector,
            // giving depth along the view direction. A centre at (0, 0, 10) with forward (0, 0, 1)
            // gives 10.
            renderables.add(new Renderable(
                    relative,
                    parts,
                    modelFaces,
                    modelOutline,
                    center,
                    tracerStart,
                    center.field_1352 * forward.x()
                            + center.field_1351 * forward.y()
                            + center.field_1350 * forward.z(),
                    color,
                    thickness,
                    glow,
                    value.glowLayers(),
                    value.fillOpacity(),
                    value.effects(),
                    value.throughWalls(),
                    value.cornerRatio(),
                    value.beamHeight()
            ));
        }

        // Sorting by descending depth makes farther highlights emit first and nearer ones after
        // them.
        renderables.sort(Comparator.comparingDouble(Renderable::cameraDepth).reversed());
        context.worldState().setData(FRAME, new Frame(List.copyOf(renderables)));
    }

    /**
     * Draws each stored highlight in extraction order. For each one it emits the optional fill
     * first, then glow layers from widest to narrowest, then the core line work.
     */
    private void render(WorldRenderContext context) {
        Frame frame = context.worldState().getData(FRAME);
        if (frame == null || frame.values().isEmpty()) {
            return;
        }

        class_4587 matrices = context.matrices();
        for (Renderable value : frame.values()) {
            // Fill alpha is the highlight colour's alpha times fillOpacity. An alpha byte of 200
            // with fillOpacity 0.25 gives 50.
            if ((value.effects() & Wire.HIGHLIGHT_FILL) != 0 && value.fillOpacity() > 0.0F) {
                class_4588 fill = context.consumers().method_73477(value.throughWalls() ? XRAY_FILL : DEPTH_FILL);
                int fillColor = multiplyAlpha(value.color(), value.fillOpacity());
                // Entity model faces are filled polygon by polygon. Without them, the whole bounds
                // box is filled, even for a block shape made of several parts.
                if (value.modelFaces().isEmpty()) {
                    drawFilledBox(matrices.method_23760(), fill, value.bounds(), fillColor);
                } else {
                    drawModelFill(matrices.method_23760(), fill, value.modelFaces(), fillColor);
                }
            }

            // No line work when the outline is disabled and neither tracer nor beam is requested.
            if ((value.effects() & Wire.HIGHLIGHT_NO_OUTLINE) != 0
                    && (value.effects() & (Wire.HIGHLIGHT_TRACER | Wire.HIGHLIGHT_BEAM)) == 0) {
                continue;
            }

            class_4588 lines = context.consumers().method_73477(value.throughWalls() ? XRAY_LINES : DEPTH_LINES);
            // Glow is drawn as widening translucent copies of all the line work. With thickness 1,
            // radius 2 and 3 layers, layer 3 has width 5 and alpha 0.04, layer 2 about 3.67 and
            // 0.06, and layer 1 about 2.33 and 0.12. A glowLayers value of 0 or less skips the
            // loop, so the division is never reached.
            if ((value.effects() & Wire.HIGHLIGHT_GLOW) != 0 && value.glowRadius() > 0.0F) {
                for (int layer = value.glowLayers(); layer >= 1; layer--) {
                    float progress = (float) layer / value.glowLayers();
                    float width = value.thickness() + value.glowRadius() * 2.0F * progress;
                    float glowAlpha = 0.04F + 0.18F * (1.0F - progress) * (1.0F - progress);
                    drawLineLayers(matrices.method_23760(), lines, value, multiplyAlpha(value.color(), glowAlpha), width);
                }
            }
            drawLineLayers(matrices.method_23760(), lines, value, value.color(), value.thickness());
        }
    }

    /**
     * Resolves a target to its bounds plus either box parts or model faces. It returns null when
     * the entity or block cannot be used this frame.
     */
    private static TargetGeometry geometry(
            class_638 world,
            Wire.HighlightTarget target,
            float partialTick,
            boolean includeArmor
    ) {
        return switch (target) {
            case Wire.EntityTarget entityTarget -> {
                class_1297 entity = world.method_66347(entityTarget.entityId());
                if (entity == null || entity.method_31481()) {
                    yield null;
                }
                // The entity's box is offset by the interpolated position minus
                // entity.method_73189().
                class_243 interpolated = entity.method_30950(partialTick);
                class_238 box = entity.method_5829().method_997(
                        interpolated.method_1020(entity.method_73189())
                );
                List<ModelHighlightGeometry.ModelFace> modelFaces;
                // Any RuntimeException from model extraction is swallowed, and the entity then
                // falls back to its single box.
                try {
                    modelFaces = ModelHighlightGeometry.extract(entity, partialTick, includeArmor);
                } catch (RuntimeException ignored) {
                    modelFaces = List.of();
                }
                // When model faces exist, the parts list is empty and the bounds come from
                // ModelHighlightGeometry.bounds with the box. Otherwise the box serves as both
                // bounds and the only part.
                yield !modelFaces.isEmpty()
                        ? new TargetGeometry(
                        ModelHighlightGeometry.bounds(modelFaces, box),
                        List.of(),
                        modelFaces
                )
                        : new TargetGeometry(box, List.of(box), List.of());
            }
            case Wire.BlockTarget blockTarget -> {
                class_2338 position = new class_2338(blockTarget.x(), blockTarget.y(), blockTarget.z());
                if (!world.method_8477(position)) {
                    yield null;
                }
                class_265 shape = world.method_8320(position).method_26218(world, position);
                // For an empty shape the highlight uses the box built directly from the block
                // position, so the target still gets an outline.
                if (shape.method_1110()) {
                    class_238 box = new class_238(position);
                    yield new TargetGeometry(box, List.of(box), List.of());
                }
                // Each box of the shape is offset to the block position to form one part, and the
                // shape's overall bounding box becomes the bounds.
                List<class_238> parts = shape.method_1090().stream()
                        .map(value -> value.method_996(position))
                        .toList();
                yield new TargetGeometry(shape.method_1107().method_996(position), parts, List.of());
            }
        };
    }

    /**
     * Emits every line segment for one highlight at a given colour and width. render calls it once
     * per glow layer and once more for the core line. The branches are checked in order: model
     * outline, per-part boxes, merged outer surface, then the plain bounds box.
     */
    private static void drawLineLayers(class_4587.class_4665 pose, class_4588 output, Renderable value, int color, float width) {
        boolean corners = (value.effects() & Wire.HIGHLIGHT_CORNERS) != 0;
        boolean internal = (value.effects() & Wire.HIGHLIGHT_INTERNAL_LINES) != 0;
        if ((value.effects() & Wire.HIGHLIGHT_NO_OUTLINE) == 0) {
            // An entity with model faces but neither the internal nor the outer-surface flag falls
            // through to the last branch and gets only its bounds box.
            if (!value.modelFaces().isEmpty()
                    && (internal || (value.effects() & Wire.HIGHLIGHT_OUTER_SURFACE) != 0)) {
                drawModelOutline(pose, output, value.modelOutline(), color, width);
            } else if (internal && !value.parts().isEmpty()) {
                for (class_238 part : value.parts()) {
                    drawBox(pose, output, part, corners, value.cornerRatio(), color, width);
                }
            } else if ((value.effects() & Wire.HIGHLIGHT_OUTER_SURFACE) != 0) {
                drawOuterSurface(pose, output, value.parts(), color, width);
            } else {
                drawBox(pose, output, value.bounds(), corners, value.cornerRatio(), color, width);
            }
        }
        if ((value.effects() & Wire.HIGHLIGHT_TRACER) != 0) {
            line(pose, output, value.tracerStart(), value.center(), color, width);
        }
        if ((value.effects() & Wire.HIGHLIGHT_BEAM) != 0 && value.beamHeight() > 0.0F) {
            // The beam rises beamHeight from the centre of the bounds' top, taking the y value
            // from field_1325, which drawFilledBox treats as y1.
            class_243 start = new class_243(value.center().field_1352, value.bounds().field_1325, value.center().field_1350);
            line(pose, output, start, start.method_1031(0.0, value.beamHeight(), 0.0), color, width);
        }
    }

    private static void drawModelOutline(
            class_4587.class_4665 pose,
            class_4588 output,
            List<ModelHighlightGeometry.ModelSegment> segments,
            int color,
            float width
    ) {
        for (ModelHighlightGeometry.ModelSegment segment : segments) {
            line(pose, output, segment.from(), segment.to(), color, width);
        }
    }

    /**
     * Four-vertex faces become one quad each. Larger polygons are fanned from the first vertex, so
     * a pentagon yields (0,1,2), (0,2,3) and (0,3,4). Faces with fewer than three vertices are
     * skipped.
     */
    private static void drawModelFill(
            class_4587.class_4665 pose,
            class_4588 output,
            List<ModelHighlightGeometry.ModelFace> faces,
            int color
    ) {
        for (ModelHighlightGeometry.ModelFace face : faces) {
            List<class_243> vertices = face.vertices();
            if (vertices.size() == 4) {
                class_243 a = vertices.get(0);
                class_243 b = vertices.get(1);
                class_243 c = vertices.get(2);
                class_243 d = vertices.get(3);
                quad(pose, output, color,
                        (float) a.field_1352, (float) a.field_1351, (float) a.field_1350,
                        (float) b.field_1352, (float) b.field_1351, (float) b.field_1350,
                        (float) c.field_1352, (float) c.field_1351, (float) c.field_1350,
                        (float) d.field_1352, (float) d.field_1351, (float) d.field_1350);
            } else if (vertices.size() >= 3) {
                // Fan triangulation; each triangle is emitted as a quad with a repeated last vertex.
                class_243 first = vertices.getFirst();
                for (int index = 1; index + 1 < vertices.size(); index++) {
                    class_243 second = vertices.get(index);
                    class_243 third = vertices.get(index + 1);
                    quad(pose, output, color,
                            (float) first.field_1352, (float) first.field_1351, (float) first.field_1350,
                            (float) second.field_1352, (float) second.field_1351, (float) second.field_1350,
                            (float) third.field_1352, (float) third.field_1351, (float) third.field_1350,
                            (float) third.field_1352, (float) third.field_1351, (float) third.field_1350);
                }
            }
        }
    }

    /**
     * Builds six faces per box, each tagged with its axis (0, 1 or 2), its sign, its plane
     * coordinate and the ranges of the other two axes as u and v. Faces are grouped by axis and
     * quantized plane, and each plane is cut into a grid at every distinct u and v bound. A cell
     * is exposed when the faces covering it all share one sign. The edges of exposed cells are
     * gathered by endpoint, and only edges bordered by faces on two or more axes are drawn.
     */
    private static void drawOuterSurface(class_4587.class_4665 pose, class_4588 output, List<class_238> parts, int color, float width) {
        if (parts.isEmpty()) {
            return;
        }
        List<Face> faces = new ArrayList<>(parts.size() * 6);
        for (class_238 box : parts) {
            // Axis 0 planes sit at x with u along y and v along z. Axis 1 planes sit at y with u
            // along x and v along z, and axis 2 planes sit at z with u along x and v along y.
            // point uses the same order.
            faces.add(new Face(0, -1, box.field_1323, box.field_1322, box.field_1325, box.field_1321, box.field_1324));
            faces.add(new Face(0, 1, box.field_1320, box.field_1322, box.field_1325, box.field_1321, box.field_1324));
            faces.add(new Face(1, -1, box.field_1322, box.field_1323, box.field_1320, box.field_1321, box.field_1324));
            faces.add(new Face(1, 1, box.field_1325, box.field_1323, box.field_1320, box.field_1321, box.field_1324));
            faces.add(new Face(2, -1, box.field_1321, box.field_1323, box.field_1320, box.field_1322, box.field_1325));
            faces.add(new Face(2, 1, box.field_1324, box.field_1323, box.field_1320, box.field_1322, box.field_1325));
        }

        Map<PlaneKey, List<Face>> planes = new HashMap<>();
        for (Face face : faces) {
            planes.computeIfAbsent(new PlaneKey(face.axis(), quantize(face.plane())), ignored -> new ArrayList<>()).add(face);
        }

        Map<EdgeKey, Edge> edges = new HashMap<>();
        for (List<Face> planeFaces : planes.values()) {
            List<Double> us = coordinates(planeFaces, true);
            List<Double> vs = coordinates(planeFaces, false);
            for (int u = 0; u + 1 < us.size(); u++) {
                for (int v = 0; v + 1 < vs.size(); v++) {
                    double u0 = us.get(u);
                    double u1 = us.get(u + 1);
                    double v0 = vs.get(v);
                    double v1 = vs.get(v + 1);
                    // Cells whose width or height is under 1e-7 come from near-equal bounds that
                    // the TreeSet kept apart, and they are ignored.
                    if (u1 - u0 < 0.0000001D || v1 - v0 < 0.0000001D) {
                        continue;
                    }
                    double sampleU = (u0 + u1) * 0.5D;
                    double sampleV = (v0 + v1) * 0.5D;
                    boolean negative = false;
                    boolean positive = false;
                    Face sample = null;
                    // The cell midpoint is tested against every face in the plane. It records
                    // whether negative-facing or positive-facing faces cover it and keeps the last
                    // covering face as the sample.
                    for (Face face : planeFaces) {
                        if (!face.contains(sampleU, sampleV)) {
                            continue;
                        }
                        if (face.sign() < 0) {
                            negative = true;
                        } else {
                            positive = true;
                        }
                        sample = face;
                    }
                    // Cells covered by faces of both orientations lie between touching boxes and are not exposed.
                    if (negative == positive || sample == null) {
                        continue;
                    }
                    class_243 a = point(sample.axis(), sample.plane(), u0, v0);
                    class_243 b = point(sample.axis(), sample.plane(), u1, v0);
                    class_243 c = point(sample.axis(), sample.plane(), u1, v1);
                    class_243 d = point(sample.axis(), sample.plane(), u0, v1);
                    // Each cell edge is recorded with the axis of the face it came from. Repeated
                    // edges from neighbouring cells merge in the map instead of duplicating.
                    addSurfaceEdge(edges, a, b, sample.axis());
                    addSurfaceEdge(edges, b, c, sample.axis());
                    addSurfaceEdge(edges, c, d, sample.axis());
                    addSurfaceEdge(edges, d, a, sample.axis());
                }
            }
        }

        // Only edges shared by faces on different axes are silhouette creases.
        for (Edge value : edges.values()) {
            if (Integer.bitCount(value.normalAxes()) < 2) {
                continue;
            }
            line(pose, output, value.from(), value.to(), color, width);
        }
    }

    /**
     * Returns the sorted distinct u or v bounds of the faces. The TreeSet removes exact duplicates
     * only.
     */
    private static List<Double> coordinates(List<Face> faces, boolean first) {
        TreeSet<Double> values = new TreeSet<>();
        for (Face face : faces) {
            values.add(first ? face.u0() : face.v0());
            values.add(first ? face.u1() : face.v1());
        }
        return List.copyOf(values);
    }

    private static class_243 point(int axis, double plane, double u, double v) {
        return switch (axis) {
            case 0 -> new class_243(plane, u, v);
            case 1 -> new class_243(u, plane, v);
            default -> new class_243(u, v, plane);
        };
    }

    private static void addSurfaceEdge(Map<EdgeKey, Edge> edges, class_243 from, class_243 to, int faceAxis) {
        EdgeKey key = EdgeKey.of(from, to);
        edges.computeIfAbsent(key, ignored -> new Edge(from, to)).includeNormal(faceAxis);
    }

    /**
     * Rounds to millionths so that coordinates differing only by floating-point noise share a key.
     * Both 1.0000004 and 1.0 map to 1000000.
     */
    private static long quantize(double value) {
        return Math.round(value * 1_000_000.0D);
    }

    /**
     * Draws the twelve edges of the box. In corner mode each edge becomes two segments reaching
     * cornerRatio of its length in from each end. With length 1 and ratio 0.25, they cover 0–0.25
     * and 0.75–1, while a ratio of 0.5 covers the whole edge.
     */
    static void drawBox(class_4587.class_4665 pose, class_4588 output, class_238 box, boolean corners, float cornerRatio, int color, float width) {
        class_243[] points = new class_243[]{
                new class_243(box.field_1323, box.field_1322, box.field_1321),
                new class_243(box.field_1320, box.field_1322, box.field_1321),
                new class_243(box.field_1323, box.field_1325, box.field_1321),
                new class_243(box.field_1320, box.field_1325, box.field_1321),
                new class_243(box.field_1323, box.field_1322, box.field_1324),
                new class_243(box.field_1320, box.field_1322, box.field_1324),
                new class_243(box.field_1323, box.field_1325, box.field_1324),
                new class_243(box.field_1320, box.field_1325, box.field_1324)
        };
        for (int[] edge : BOX_EDGES) {
            class_243 from = points[edge[0]];
            class_243 to = points[edge[1]];
            if (!corners) {
                line(pose, output, from, to, color, width);
                continue;
            }

            class_243 delta = to.method_1020(from);
            line(pose, output, from, from.method_1019(delta.method_1021(cornerRatio)), color, width);
            line(pose, output, to, to.method_1020(delta.method_1021(cornerRatio)), color, width);
        }
    }

    /**
     * Emits one two-vertex segment with colour, the unit direction as normal, and the width
     * through method_75298. Segments with squared length under 1e-8 are skipped, because
     * normalizing a zero vector yields NaN components.
     */
    private static void line(class_4587.class_4665 pose, class_4588 output, class_243 from, class_243 to, int color, float width) {
        Vector3f normal = new Vector3f(
                (float) (to.field_1352 - from.field_1352),
                (float) (to.field_1351 - from.field_1351),
                (float) (to.field_1350 - from.field_1350)
        );
        if (normal.lengthSquared() < 0.00000001F) {
            return;
        }
        normal.normalize();

        output.method_56824(pose, (float) from.field_1352, (float) from.field_1351, (float) from.field_1350)
                .method_39415(color)
                .method_61959(pose, normal)
                .method_75298(width);
        output.method_56824(pose, (float) to.field_1352, (float) to.field_1351, (float) to.field_1350)
                .method_39415(color)
                .method_61959(pose, normal)
                .method_75298(width);
    }

    /**
     * The x0/y0/z0 values come from the first three box fields and x1/y1/z1 from the second three.
     * Each of the six faces is one quad. The fill pipeline disables culling, so every face shows
     * from both sides.
     */
    static void drawFilledBox(class_4587.class_4665 pose, class_4588 output, class_238 box, int color) {
        float x0 = (float) box.field_1323;
        float y0 = (float) box.field_1322;
        float z0 = (float) box.field_1321;
        float x1 = (float) box.field_1320;
        float y1 = (float) box.field_1325;
        float z1 = (float) box.field_1324;
        quad(pose, output, color, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        quad(pose, output, color, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0);
        quad(pose, output, color, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        quad(pose, output, color, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
        quad(pose, output, color, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        quad(pose, output, color, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
    }

    /**
     * Emits four vertices carrying only position and colour, with no normal or width, for the fill
     * layers.
     */
    static void quad(
            class_4587.class_4665 pose,
            class_4588 output,
            int color,
            float x0,
            float y0,
            float z0,
            float x1,
            float y1,
            float z1,
            float x2,
            float y2,
            float z2,
            float x3,
            float y3,
            float z3
    ) {
        output.method_56824(pose, x0, y0, z0).method_39415(color);
        output.method_56824(pose, x1, y1, z1).method_39415(color);
        output.method_56824(pose, x2, y2, z2).method_39415(color);
        output.method_56824(pose, x3, y3, z3).method_39415(color);
    }

    /**
     * A period of 0 or equal endpoints returns from unchanged, which also keeps cycle from taking
     * a modulo by zero. With from 1, to 3, period 1000 and 250 ms elapsed, the ping-pong progress
     * is 0.5 before easing and clamping, then it is interpolated between 1 and 3.
     */
    private static float evaluate(Wire.AnimatedValue value, long elapsedMillis) {
        if (value.periodMillis() == 0 || Float.compare(value.from(), value.to()) == 0) {
            return value.from();
        }
        float progress = pingPong(elapsedMillis, value.periodMillis());
        progress = AnimatedElement.clamp(AnimatedElement.ease(value.easing(), progress));
        return AnimatedElement.lerp(value.from(), value.to(), progress);
    }

    /**
     * STATIC returns the first colour and PING_PONG blends first and second per channel, including
     * alpha. Every other mode keeps the first colour's saturation and brightness and shifts its
     * hue by the elapsed fraction of the period.
     */
    private static int evaluate(Wire.HighlightColor value, long elapsedMillis) {
        if (value.mode() == Wire.HighlightColorMode.STATIC) {
            return value.first();
        }
        if (value.mode() == Wire.HighlightColorMode.PING_PONG) {
            float progress = AnimatedElement.clamp(AnimatedElement.ease(value.easing(), pingPong(elapsedMillis, value.periodMillis())));
            return lerpColor(value.first(), value.second(), progress);
        }

        // Remaining modes rotate the hue of the first color over the period.
        float cycle = cycle(elapsedMillis, value.periodMillis());
        int red = value.first() >>> 16 & 255;
        int green = value.first() >>> 8 & 255;
        int blue = value.first() & 255;
        // For pure red, maximum is 1, minimum 0, delta 1, saturation 1 and hue 0. At cycle 0.5 the
        // hue becomes 0.5.
        float maximum = Math.max(red, Math.max(green, blue)) / 255.0F;
        float minimum = Math.min(red, Math.min(green, blue)) / 255.0F;
        float delta = maximum - minimum;
        // Black (maximum 0) and near-grey colours (saturation under 0.05) are forced to full
        // saturation, and brightness is held at 0.1 or more. The hue shift would otherwise leave
        // such colours unchanged.
        float saturation = maximum == 0.0F ? 1.0F : delta / maximum;
        if (saturation < 0.05F) {
            saturation = 1.0F;
        }
        float brightness = Math.max(0.1F, maximum);
        float hue;
        if (delta == 0.0F) {
            hue = 0.0F;
        } else if (maximum == red / 255.0F) {
            // This branch goes negative when blue exceeds green. The Java remainder keeps the
            // sign, so the check below adds 1 to bring the hue back into 0–1.
            hue = (green - blue) / 255.0F / delta / 6.0F;
        } else if (maximum == green / 255.0F) {
            hue = (2.0F + (blue - red) / 255.0F / delta) / 6.0F;
        } else {
            hue = (4.0F + (red - green) / 255.0F / delta) / 6.0F;
        }
        hue = (hue + cycle) % 1.0F;
        if (hue < 0.0F) {
            hue += 1.0F;
        }
        // The original alpha byte is kept, and the RGB comes from class_3532.method_15369 applied
        // to hue, saturation and brightness.
        return (value.first() & 0xFF000000) | class_3532.method_15369(hue, saturation, brightness);
    }

    /**
     * Rises from 0 to 1 over the first half of the period and falls back over the second. Period
     * 1000 with 1750 ms elapsed gives cycle 0.75, which returns 0.5.
     */
    private static float pingPong(long elapsedMillis, int periodMillis) {
        float cycle = cycle(elapsedMillis, periodMillis);
        return cycle < 0.5F ? cycle * 2.0F : (1.0F - cycle) * 2.0F;
    }

    /**
     * Fraction of the current period elapsed. 2300 ms over a 1000 ms period gives 0.3.
     */
    private static float cycle(long elapsedMillis, int periodMillis) {
        return (float) (elapsedMillis % periodMillis) / periodMillis;
    }

    /**
     * Interpolates each of the four 8-bit channels separately and rounds them, so alpha animates
     * along with colour.
     */
    private static int lerpColor(int from, int to, float progress) {
        int alpha = Math.round(AnimatedElement.lerp(from >>> 24 & 255, to >>> 24 & 255, progress));
        int red = Math.round(AnimatedElement.lerp(from >>> 16 & 255, to >>> 16 & 255, progress));
        int green = Math.round(AnimatedElement.lerp(from >>> 8 & 255, to >>> 8 & 255, progress));
        int blue = Math.round(AnimatedElement.lerp(from & 255, to & 255, progress));
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * The multiplier is clamped before use, so the alpha byte never leaves 0–255. 0x80FF0000 times
     * 0.5 gives alpha 64, which is 0x40FF0000.
     */
    static int multiplyAlpha(int color, float multiplier) {
        int alpha = Math.round((color >>> 24 & 255) * AnimatedElement.clamp(multiplier));
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * Builds a line layer on the class_10799.field_56859 pipeline, with no depth test for xray and
     * a less-or-equal test otherwise. Depth writes are off, so highlights never hide each other or
     * later geometry through the depth buffer.
     */
    static class_1921 lines(String name, boolean xray) {
        RenderPipeline pipeline = class_10799.method_67887(RenderPipeline.builder(class_10799.field_56859)
                .withLocation(class_2960.method_60655("nxhud", "pipeline/" + name))
                .withDepthTestFunction(xray ? DepthTestFunction.NO_DEPTH_TEST : DepthTestFunction.LEQUAL_DEPTH_TEST)
                .withDepthWrite(false)
                .build());
        class_12247 setup = class_12247.method_75927(pipeline)
                .method_75930(class_12245.field_63976)
                .method_75931(class_12246.field_63980)
                .method_75938();
        return class_1921.method_75940("nxhud:" + name, setup);
    }

    /**
     * Builds like lines, but on class_10799.field_56860 with culling off and an extra method_75937
     * step on the setup.
     */
    static class_1921 fill(String name, boolean xray) {
        RenderPipeline pipeline = class_10799.method_67887(RenderPipeline.builder(class_10799.field_56860)
                .withLocation(class_2960.method_60655("nxhud", "pipeline/" + name))
                .withDepthTestFunction(xray ? DepthTestFunction.NO_DEPTH_TEST : DepthTestFunction.LEQUAL_DEPTH_TEST)
                .withCull(false)
                .withDepthWrite(false)
                .build());
        class_12247 setup = class_12247.method_75927(pipeline)
                .method_75937()
                .method_75930(class_12245.field_63976)
                .method_75931(class_12246.field_63980)
                .method_75938();
        return class_1921.method_75940("nxhud:" + name, setup);
    }

    private record Frame(List<Renderable> values) {
    }

    /**
     * Holds one highlight's camera-relative geometry along with its colour, which already includes
     * the animated colour and the computed alpha. The other style values are kept as evaluated at
     * extraction time.
     */
    private record Renderable(
            class_238 bounds,
            List<class_238> parts,
            List<ModelHighlightGeometry.ModelFace> modelFaces,
            List<ModelHighlightGeometry.ModelSegment> modelOutline,
            class_243 center,
            class_243 tracerStart,
            double cameraDepth,
            int color,
            float thickness,
            float glowRadius,
            int glowLayers,
            float fillOpacity,
            int effects,
            boolean throughWalls,
            float cornerRatio,
            float beamHeight
    ) {
    }

    /**
     * Parts and model faces are alternatives. The parts list is empty whenever model faces are
     * present.
     */
    private record TargetGeometry(
            class_238 bounds,
            List<class_238> parts,
            List<ModelHighlightGeometry.ModelFace> modelFaces
    ) {
    }

    /**
     * contains is half-open, and both ends are shifted down by 1e-7. Since callers sample cell
     * midpoints, neighbouring faces that meet at a shared bound do not both claim the same cell.
     */
    private record Face(int axis, int sign, double plane, double u0, double u1, double v0, double v1) {
        boolean contains(double u, double v) {
            return u >= u0 - 0.0000001D && u < u1 - 0.0000001D && v >= v0 - 0.0000001D && v < v1 - 0.0000001D;
        }
    }

    /**
     * Faces of both signs on the same plane share a key, which the exposure test needs to detect
     * faces that cancel.
     */
    private record PlaneKey(int axis, long coordinate) {
    }

    /**
     * Endpoints are quantized and ordered by x, then y, then z. A→B and B→A therefore produce the
     * same key, and the shared edges of neighbouring cells merge.
     */
    private record EdgeKey(long ax, long ay, long az, long bx, long by, long bz) {
        static EdgeKey of(class_243 from, class_243 to) {
            long ax = quantize(from.field_1352);
            long ay = quantize(from.field_1351);
            long az = quantize(from.field_1350);
            long bx = quantize(to.field_1352);
            long by = quantize(to.field_1351);
            long bz = quantize(to.field_1350);
            if (compare(ax, ay, az, bx, by, bz) <= 0) {
                return new EdgeKey(ax, ay, az, bx, by, bz);
            }
            return new EdgeKey(bx, by, bz, ax, ay, az);
        }

        private static int compare(long ax, long ay, long az, long bx, long by, long bz) {
            if (ax != bx) {
                return Long.compare(ax, bx);
            }
            if (ay != by) {
                return Long.compare(ay, by);
            }
            return Long.compare(az, bz);
        }
    }

    /**
     * normalAxes is a bitmask with bit n set once a face on axis n has contributed this edge.
     * Contributions from x and y give 0b011, whose bit count of 2 passes the crease test.
     */
    private static final class Edge {
        private final class_243 from;
        private final class_243 to;
        private int normalAxes;

        private Edge(class_243 from, class_243 to) {
            this.from = from;
            this.to = to;
        }

        private class_243 from() {
            return from;
        }

        private class_243 to() {
            return to;
        }

        private int normalAxes() {
            return normalAxes;
        }

        private void includeNormal(int axis) {
            normalAxes |= 1 << axis;
        }
    }
}
