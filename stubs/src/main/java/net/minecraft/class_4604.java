// Stand-in for the host (Minecraft client): the view frustum, six planes from the camera's projection and view.
package net.minecraft;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class class_4604 {
    private final FrustumIntersection planes;
    private final class_243 origin;

    /** A frustum looking along the camera's forward vector, with a vertical field of view in degrees. */
    public class_4604(class_4184 camera, float fovDegrees, float aspect) {
        Matrix4f matrix = new Matrix4f().perspective((float) Math.toRadians(fovDegrees), aspect, 0.05F, 4096F)
                .lookAlong(camera.method_19335(), new org.joml.Vector3f(0, 1, 0));
        planes = new FrustumIntersection(matrix);
        origin = camera.method_71156();
    }

    /** Whether any part of the world-space box is inside. */
    public boolean method_23093(class_238 box) {
        return planes.testAab((float) (box.field_1323 - origin.field_1352), (float) (box.field_1322 - origin.field_1351),
                (float) (box.field_1321 - origin.field_1350), (float) (box.field_1320 - origin.field_1352),
                (float) (box.field_1325 - origin.field_1351), (float) (box.field_1324 - origin.field_1350));
    }
}
