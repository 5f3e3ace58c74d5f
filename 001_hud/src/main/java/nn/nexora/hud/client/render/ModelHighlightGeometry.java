/*
 * Builds wireframe highlight geometry from an entity's rendered model. extract sets up a matrix
 * stack through the renderer's offset, scale and rotation steps. capture then walks each model's
 * drawable parts and turns every cube polygon into a ModelFace of transformed vertex positions.
 * bounds folds those faces into a box, and lines reduces them to outline segments, keeping border
 * and silhouette edges and clipping them where other faces hide them from the camera. The models
 * are shared objects, so capture saves and restores every part's pose and flags around its work.
 */
package nn.nexora.hud.client.render;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_10017;
import net.minecraft.class_10034;
import net.minecraft.class_10042;
import net.minecraft.class_10085;
import net.minecraft.class_10186;
import net.minecraft.class_10192;
import net.minecraft.class_10652;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4050;
import net.minecraft.class_4587;
import net.minecraft.class_5603;
import net.minecraft.class_583;
import net.minecraft.class_630;
import net.minecraft.class_897;
import net.minecraft.class_9085;
import net.minecraft.class_922;
import net.minecraft.class_9334;
import net.minecraft.class_970;

import nn.nexora.hud.client.mixin.HumanoidArmorLayerInvoker;
import nn.nexora.hud.client.mixin.LivingEntityRendererInvoker;
import nn.nexora.hud.client.mixin.SimpleEquipmentLayerAccessor;
import nn.nexora.hud.client.mixin.WolfArmorLayerAccessor;

import org.joml.Vector3f;

final class ModelHighlightGeometry {
    private ModelHighlightGeometry() {}

    /**
     * Returns an empty list, never null, when the entity, its renderer or its extracted state
     * fails the instanceof checks. The matrix stack is built in a fixed order: translate by the
     * interpolated position plus the renderer's offset, an optional bedOffset shift, scale by
     * field_53453, the invoker's rotations, a flip of X and Y, the invoker's scale, then a drop of
     * 1.501. Reordering any step moves every captured vertex.
     */
    static List<ModelFace> extract(class_1297 entity, float tickDelta, boolean includeWearables) {
        if (!(entity instanceof class_1309)) return List.of();
        class_310 client = class_310.method_1551();
        class_897<?, ?> rawRenderer = client.method_1561().method_3953(entity);
        if (!(rawRenderer instanceof class_922<?, ?, ?>)) return List.of();
        class_922<class_1309, class_10042, class_583<class_10042>> renderer = (class_922<class_1309, class_10042, class_583<class_10042>>)rawRenderer;
        class_10017 extractedState = client.method_1561().method_72977(entity, tickDelta);
        if (!(extractedState instanceof class_10042)) return List.of();
        class_10042 state = (class_10042)extractedState;
        class_4587 matrices = new class_4587();
        class_243 renderPos = entity.method_30950(tickDelta).method_1019(renderer.method_23169(state));
        matrices.method_22904(renderPos.field_1352, renderPos.field_1351, renderPos.field_1350);
        // Applies only when the state reports the class_4050.field_18078 pose and has a
        // field_53463 direction. The model is then shifted against that direction's x and z by
        // field_53331 minus 0.1, so a field_53331 of 0.5 gives a 0.4 shift.
        if (state.method_62613(class_4050.field_18078) && state.field_53463 != null) {
            float bedOffset = state.field_53331 - 0.1f;
            matrices.method_46416(-state.field_53463.method_10148() * bedOffset, 0.0f, -state.field_53463.method_10165() * bedOffset);
        }
        matrices.method_22905(state.field_53453, state.field_53453, state.field_53453);
        LivingEntityRendererInvoker renderAccessor = (LivingEntityRendererInvoker)renderer;
        renderAccessor.nxhud$setupRotations(state, matrices, state.field_53446, state.field_53453);
        matrices.method_22905(-1.0f, -1.0f, 1.0f);
        renderAccessor.nxhud$scale(state, matrices);
        matrices.method_46416(0.0f, -1.501f, 0.0f);
        class_583<class_10042> mainModel = renderer.method_4038();
        // The main model is always captured. Wearable models reuse the same matrix stack, so their
        // faces share its transform.
        List<ModelFace> faces = new ArrayList<>(capture(mainModel, state, matrices));
        if (includeWearables) {
            for (class_583<?> model : armorModels(renderAccessor.nxhud$getLayers(), state)) faces.addAll(capture(model, state, matrices));
        }
        // List.copyOf makes the returned list unmodifiable.
        return List.copyOf(faces);
    }

    static List<ModelFace> capture(class_583<?> model, class_10042 state, class_4587 baseMatrices) {
        // Snapshots every part's pose, visible flag and skipDraw flag before method_2819 runs with
        // the state, because the model is the one the renderer itself uses.
        List<SavedPart> savedParts = model.method_63513().stream().map(p -> new SavedPart(p, p.method_32084(), p.field_3665, p.field_38456)).toList();
        try {
            model.method_2819(state);
            List<ModelFace> faces = new ArrayList<>();
            Map<String, Boolean> visibilityCache = new HashMap<>();
            // The visitor reports each cube with its pose and a slash-separated part path.
            // drawable is computed once per path and reused for every cube of that part.
            model.method_63512().method_35745(baseMatrices, (pose, path, index, cube) -> {
                if (!visibilityCache.computeIfAbsent(path, key -> drawable(model.method_63512(), key))) {
                    return;
                }
                for (class_630.class_593 rawPolygon : cube.field_3649) {
                    class_630.class_618[] vertices = rawPolygon.comp_3184();
                    List<class_243> transformed = new ArrayList<>(vertices.length);
                    for (class_630.class_618 vertex : vertices) {
                        // transformPosition writes into a fresh Vector3f, so each vertex gets its
                        // own result.
                        Vector3f position = pose.method_23761().transformPosition(vertex.method_74250(), vertex.method_74251(), vertex.method_74252(), new Vector3f());
                        transformed.add(new class_243(position.x, position.y, position.z));
                    }
                    // Polygons with fewer than three vertices have no area. Dropping them also
                    // means lines can always read vertices 0 to 2 of a face.
                    if (transformed.size() < 3) {
                        continue;
                    }
                    faces.add(new ModelFace(List.copyOf(transformed)));
                }
            });
            return List.copyOf(faces);
        }
        finally {
            // Runs even if posing or visiting throws, restoring every part so later renders of
            // this model see it as it was.
            for (SavedPart saved : savedParts) {
                saved.part().method_32085(saved.pose());
                saved.part().field_3665 = saved.visible();
                saved.part().field_38456 = saved.skipDraw();
            }
        }
    }

    /**
     * Walks from the root along the path. For example, "/body/head" splits into "", "body" and
     * "head", and the empty segment is skipped. The walk returns false at a missing child or at
     * any part, root included, whose visible flag is off. Only the final part's skipDraw flag is
     * checked, so a skipDraw parent does not hide its children.
     */
    private static boolean drawable(class_630 model, String path) {
        class_630 current = model;
        if (!current.field_3665) {
            return false;
        }
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (!current.method_41919(segment)) {
                return false;
            }
            current = current.method_32086(segment);
            if (!current.field_3665) {
                return false;
            }
        }
        return !current.field_38456;
    }

    /**
     * A LinkedHashSet keeps layer order and drops a model returned for more than one slot or
     * layer, so its faces are captured once. Each layer is tested against three kinds in turn, and
     * the first two also need a matching state type. Layers matching none add nothing.
     */
    private static Set<class_583<?>> armorModels(List<?> layers, class_10042 state) {
        Set<class_583<?>> models = new LinkedHashSet<>();
        for (Object layer : layers) {
            if (layer instanceof class_970 && state instanceof class_10034) {
                class_10034 humanoid = (class_10034)state;
                HumanoidArmorLayerInvoker invoker = (HumanoidArmorLayerInvoker)layer;
                // The four listed slots are the only ones checked, so the default branch is never
                // reached for them.
                for (class_1304 slot : List.of(class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166)) {
                    class_1799 stack = switch (slot) {
                        case field_6169 -> humanoid.field_55309;
                        case field_6174 -> humanoid.field_53418;
                        case field_6172 -> humanoid.field_53419;
                        case field_6166 -> humanoid.field_53420;
                        default -> class_1799.field_8037;
                    };
                    // A slot whose stack fails method_64081 for that slot adds no model.
                    if (!class_970.method_64081(stack, slot)) continue;
                    models.add(invoker.nxhud$getArmorModel(humanoid, slot));
                }
                continue;
            }
            if (layer instanceof class_9085 && state instanceof class_10085) {
                class_10085 wolf = (class_10085)state;
                if (!hasEquipmentAsset(wolf.field_53632)) continue;
                WolfArmorLayerAccessor accessor = (WolfArmorLayerAccessor)layer;
                // field_53457 selects the baby model over the adult one.
                models.add(wolf.field_53457 ? accessor.nxhud$getBabyModel() : accessor.nxhud$getAdultModel());
                continue;
            }
            if (layer instanceof class_10652) {
                SimpleEquipmentLayerAccessor accessor = (SimpleEquipmentLayerAccessor)layer;
                class_10186.class_10190 equipmentLayer = accessor.nxhud$getLayer();
                // Only two equipment layer values pass, and only when the item getter yields a
                // stack that has an equipment asset.
                if (equipmentLayer != class_10186.class_10190.field_54129 && equipmentLayer != class_10186.class_10190.field_63622 || !hasEquipmentAsset(accessor.nxhud$getItemGetter().apply(state))) continue;
                class_583<?> model = state.field_53457 ? accessor.nxhud$getBabyModel() : accessor.nxhud$getAdultModel();
                // Accessor models can be null, so a null model is not added to the set.
                if (model != null) {
                    models.add(model);
                }
            }
        }
        return models;
    }

    /**
     * Null or empty stacks count as having no asset. Otherwise the field_54196 component must
     * exist and its comp_3176 optional must hold a value.
     */
    private static boolean hasEquipmentAsset(class_1799 stack) {
        class_10192 equippable;
        if (stack == null || stack.method_7960()) {
            return false;
        }
        return (equippable = stack.method_58694(class_9334.field_54196)) != null && equippable.comp_3176().isPresent();
    }

    /**
     * Folds every vertex into a per-axis min and max. With no vertices at all, minX stays positive
     * infinity and the fallback is returned. A single vertex at (1,2,3) gives a zero-size box at
     * that point.
     */
    static class_238 bounds(List<ModelFace> faces, class_238 fallback) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (ModelFace face : faces) {
            for (class_243 vertex : face.vertices()) {
                minX = Math.min(minX, vertex.field_1352);
                minY = Math.min(minY, vertex.field_1351);
                minZ = Math.min(minZ, vertex.field_1350);
                maxX = Math.max(maxX, vertex.field_1352);
                maxY = Math.max(maxY, vertex.field_1351);
                maxZ = Math.max(maxZ, vertex.field_1350);
            }
        }
        return Double.isFinite(minX) ? new class_238(minX, minY, minZ, maxX, maxY, maxZ) : fallback;
    }

    static List<ModelSegment> lines(List<ModelFace> faces, class_243 cameraPos, boolean showInternal) {
        // Each distinct edge is stored once, together with how many faces use it and whether any
        // of them face toward or away from the camera.
        Map<EdgeKey, Edge> edges = new LinkedHashMap<>();
        for (ModelFace face : faces) {
            List<class_243> vertices = face.vertices();
            // The normal is the cross product of (v1 - v0) and (v2 - v0), so its sign follows the
            // winding order. A face counts as front facing when the vector from its center to the
            // camera lies on the normal's side or is exactly perpendicular to it.
            class_243 normal = vertices.get(1).method_1020(vertices.get(0)).method_1036(vertices.get(2).method_1020(vertices.get(0)));
            boolean frontFacing = normal.method_1026(cameraPos.method_1020(face.center())) >= 0.0;
            for (int i = 0; i < vertices.size(); ++i) {
                class_243 from = vertices.get(i);
                // The modulo links the last vertex back to the first, so a quad yields edges 0-1,
                // 1-2, 2-3 and 3-0.
                class_243 to = vertices.get((i + 1) % vertices.size());
                edges.computeIfAbsent(EdgeKey.of(from, to), ignored -> new Edge(from, to)).add(frontFacing);
            }
        }
        // Occluders are built only when hidden geometry is culled. showInternal skips both the
        // edge filter and the occlusion test.
        List<Triangle> occluders = showInternal ? List.of() : triangles(faces);
        List<ModelSegment> result = new ArrayList<>();
        for (Edge edge : edges.values()) {
            // Without showInternal, an edge survives when exactly one face uses it, or when its
            // faces include both a front-facing and a back-facing one. An edge shared only by
            // front faces, or only by back faces, is dropped.
            if (!showInternal && edge.count != 1 && (!edge.frontFacing || !edge.backFacing)) {
                continue;
            }
            if (showInternal) {
                result.add(new ModelSegment(edge.from, edge.to));
                continue;
            }
            result.addAll(visibleParts(edge, cameraPos, occluders));
        }
        return List.copyOf(result);
    }

    /**
     * Fan-triangulates each face from its first vertex. A quad v0..v3 gives (v0,v1,v2) and
     * (v0,v2,v3), and a triangle gives itself.
     */
    private static List<Triangle> triangles(List<ModelFace> faces) {
        List<Triangle> triangles = new ArrayList<>();
        for (ModelFace face : faces) {
            List<class_243> vertices = face.vertices();
            class_243 first = vertices.getFirst();
            for (int i = 1; i + 1 < vertices.size(); ++i) {
                triangles.add(new Triangle(first, vertices.get(i), vertices.get(i + 1)));
            }
        }
        return triangles;
    }

    /**
     * Samples the edge at 12 midpoints and emits one segment for each run of unoccluded samples.
     * If samples 0 to 4 are visible and sample 5 is hidden, that run becomes a segment from 0/12
     * to 5/12 of the way along. A run still open after the last sample ends exactly at edge.to.
     */
    private static List<ModelSegment> visibleParts(Edge edge, class_243 cameraPos, List<Triangle> occluders) {
        int parts = 12;
        List<ModelSegment> result = new ArrayList<>();
        int visibleFrom = -1;
        for (int i = 0; i < parts; ++i) {
            double midpoint = (i + 0.5) / parts;
            class_243 sample = interpolate(edge.from, edge.to, midpoint);
            boolean visible = !occluded(cameraPos, sample, occluders);
            if (visible && visibleFrom < 0) {
                visibleFrom = i;
            }
            if (visible || visibleFrom < 0) continue;
            result.add(new ModelSegment(interpolate(edge.from, edge.to, (double)visibleFrom / parts), interpolate(edge.from, edge.to, (double)i / parts)));
            visibleFrom = -1;
        }
        if (visibleFrom >= 0) {
            result.add(new ModelSegment(interpolate(edge.from, edge.to, (double)visibleFrom / parts), edge.to));
        }
        return result;
    }

    /**
     * A factor of 0 returns from, 1 returns to, and 0.5 the midpoint.
     */
    private static class_243 interpolate(class_243 from, class_243 to, double factor) {
        return from.method_1019(to.method_1020(from).method_1021(factor));
    }

    /**
     * Returns true as soon as any triangle blocks the line from the camera to the sample. With no
     * occluders, every sample is visible.
     */
    private static boolean occluded(class_243 from, class_243 to, List<Triangle> occluders) {
        for (Triangle triangle : occluders) {
            if (!intersectsBeforeTarget(from, to, triangle)) continue;
            return true;
        }
        return false;
    }

    /**
     * Ray-triangle test that uses the unnormalised direction (to - from), so distance is the
     * fraction of the way from from to to. Near-parallel rays never hit. u and v are barycentric
     * coordinates with a small tolerance, so hits on a triangle's edges count. A hit counts only
     * between 1e-7 and 0.9999, which excludes the start point and the sample's own surface at
     * distance 1.
     */
    private static boolean intersectsBeforeTarget(class_243 from, class_243 to, Triangle triangle) {
        double directionX = to.field_1352 - from.field_1352;
        double directionY = to.field_1351 - from.field_1351;
        double directionZ = to.field_1350 - from.field_1350;
        double edge1X = triangle.b().field_1352 - triangle.a().field_1352;
        double edge1Y = triangle.b().field_1351 - triangle.a().field_1351;
        double edge1Z = triangle.b().field_1350 - triangle.a().field_1350;
        double edge2X = triangle.c().field_1352 - triangle.a().field_1352;
        double edge2Y = triangle.c().field_1351 - triangle.a().field_1351;
        double edge2Z = triangle.c().field_1350 - triangle.a().field_1350;
        double p1 = directionY * edge2Z - directionZ * edge2Y;
        double p2 = directionZ * edge2X - directionX * edge2Z;
        double p3 = directionX * edge2Y - directionY * edge2X;
        double denominator = edge1X * p1 + edge1Y * p2 + edge1Z * p3;
        if (Math.abs(denominator) < 1.0E-10) {
            return false;
        }
        double inverseDenominator = 1.0 / denominator;
        double originX = from.field_1352 - triangle.a().field_1352;
        double originY = from.field_1351 - triangle.a().field_1351;
        double originZ = from.field_1350 - triangle.a().field_1350;
        double u = (originX * p1 + originY * p2 + originZ * p3) * inverseDenominator;
        if (u < -1.0E-8 || u > 1.00000001) {
            return false;
        }
        double q1 = originY * edge1Z - originZ * edge1Y;
        double q2 = originZ * edge1X - originX * edge1Z;
        double q3 = originX * edge1Y - originY * edge1X;
        double v = (directionX * q1 + directionY * q2 + directionZ * q3) * inverseDenominator;
        if (v < -1.0E-8 || u + v > 1.00000001) {
            return false;
        }
        double distance = (edge2X * q1 + edge2Y * q2 + edge2Z * q3) * inverseDenominator;
        return distance > 1.0E-7 && distance < 0.9999;
    }

    /**
     * Endpoints are rounded to millionths, so coordinates that differ only by floating-point noise
     * share a key. They are then ordered by x, then y, then z, so from-to and to-from give the
     * same key; for example, (1,0,0)-(0,0,0) is stored as (0,0,0)-(1,0,0).
     */
    private record EdgeKey(long ax, long ay, long az, long bx, long by, long bz) {
        static EdgeKey of(class_243 from, class_243 to) {
            long ax = Math.round(from.field_1352 * 1000000.0);
            long ay = Math.round(from.field_1351 * 1000000.0);
            long az = Math.round(from.field_1350 * 1000000.0);
            long bx = Math.round(to.field_1352 * 1000000.0);
            long by = Math.round(to.field_1351 * 1000000.0);
            long bz = Math.round(to.field_1350 * 1000000.0);
            boolean forward = ax < bx || ax == bx && (ay < by || ay == by && az <= bz);
            return forward ? new EdgeKey(ax, ay, az, bx, by, bz) : new EdgeKey(bx, by, bz, ax, ay, az);
        }
    }

    /**
     * Keeps the endpoints from the first face that added the edge. count and the two facing flags
     * accumulate over every face that shares it.
     */
    private static final class Edge {
        private final class_243 from;
        private final class_243 to;
        private int count;
        private boolean frontFacing;
        private boolean backFacing;

        private Edge(class_243 from, class_243 to) {
            this.from = from;
            this.to = to;
        }

        private void add(boolean frontFacing) {
            ++this.count;
            this.frontFacing |= frontFacing;
            this.backFacing |= !frontFacing;
        }
    }

    private record Triangle(class_243 a, class_243 b, class_243 c) {}

    /**
     * Per-part snapshot that capture restores in its finally block.
     */
    private record SavedPart(class_630 part, class_5603 pose, boolean visible, boolean skipDraw) {}

    record ModelFace(List<class_243> vertices) {
        /**
         * Arithmetic mean of the vertices, used as the point from which a face's facing is judged
         * in lines.
         */
        class_243 center() {
            class_243 sum = class_243.field_1353;
            for (class_243 vertex : this.vertices) {
                sum = sum.method_1019(vertex);
            }
            return sum.method_1021(1.0 / this.vertices.size());
        }

        /**
         * Returns a new face with every vertex offset by the same x, y and z, and leaves this face
         * unchanged.
         */
        ModelFace move(double x, double y, double z) {
            return new ModelFace(this.vertices.stream().map(vertex -> vertex.method_1031(x, y, z)).toList());
        }
    }

    /**
     * One visible stretch of an edge, as produced by lines.
     */
    record ModelSegment(class_243 from, class_243 to) {}
}
