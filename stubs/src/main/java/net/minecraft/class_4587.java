// Stand-in for the host (Minecraft client): a matrix stack; its one pose (class_4665) holds a 4x4 matrix.
package net.minecraft;
import org.joml.Matrix4f;

public class class_4587 {
    private final class_4665 pose = new class_4665();

    public class_4665 method_23760() { return pose; }

    public void method_22904(double x, double y, double z) { pose.matrix.translate((float) x, (float) y, (float) z); }

    public void method_46416(float x, float y, float z) { pose.matrix.translate(x, y, z); }

    public void method_22905(float x, float y, float z) { pose.matrix.scale(x, y, z); }

    public static final class class_4665 {
        private final Matrix4f matrix = new Matrix4f();

        public Matrix4f method_23761() { return matrix; }
    }
}
