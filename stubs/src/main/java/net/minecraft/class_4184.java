// Stand-in for the host (Minecraft client): the camera: position, yaw/pitch, forward vector and rotation.
package net.minecraft;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_4184 {
    private class_243 position = class_243.field_1353;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forward = new Vector3f(0, 0, 1);

    public class_243 method_71156() { return position; }

    /** The look direction: yaw 0 looks to +z, yaw 90 to -x, pitch 90 straight down. */
    public Vector3f method_19335() { return forward; }

    public Quaternionf method_23767() { return rotation; }

    public void method_19327(double x, double y, double z) { position = new class_243(x, y, z); }

    public void method_19325(float yaw, float pitch) {
        rotation.rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), 0);
        rotation.transform(forward.set(0, 0, 1));
    }
}
