// Stand-in for the host (Minecraft client): a vertex consumer that prints each vertex it is given to the host's output.
package net.minecraft;
import nxhost.Sink;
import org.joml.Vector3f;

public class class_4588 {
    private final String renderType;

    public class_4588(String renderType) { this.renderType = renderType; }

    /** Starts a vertex at the position transformed by the pose. */
    public class_4588 method_56824(class_4587.class_4665 pose, float x, float y, float z) {
        Vector3f p = pose.method_23761().transformPosition(x, y, z, new Vector3f());
        Sink.line("vertex " + renderType + " " + Sink.number(p.x) + "," + Sink.number(p.y) + "," + Sink.number(p.z));
        return this;
    }

    public class_4588 method_39415(int color) {
        Sink.append(" " + Sink.color(color));
        return this;
    }

    public class_4588 method_61959(class_4587.class_4665 pose, Vector3f normal) {
        Vector3f n = pose.method_23761().transformDirection(normal, new Vector3f());
        Sink.append(" normal " + Sink.number(n.x) + "," + Sink.number(n.y) + "," + Sink.number(n.z));
        return this;
    }

    public class_4588 method_75298(float width) {
        Sink.append(" width " + Sink.number(width));
        return this;
    }
}
