// Stand-in for the host (Minecraft client): a model part: cubes of polygons and named children.
package net.minecraft;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class class_630 {
    public boolean field_3665 = true;
    public boolean field_38456;
    private class_5603 pose = new class_5603();
    private final List<Cube> cubes;
    private final Map<String, class_630> children;

    public class_630(List<Cube> cubes, Map<String, class_630> children) {
        this.cubes = List.copyOf(cubes);
        this.children = Map.copyOf(children);
    }

    public class_5603 method_32084() { return pose; }

    public void method_32085(class_5603 value) { pose = value; }

    public boolean method_41919(String name) { return children.containsKey(name); }

    public class_630 method_32086(String name) {
        class_630 child = children.get(name);
        if (child == null) throw new NoSuchElementException(name);
        return child;
    }

    /** Visits every cube with its part's path ("" for this part, "a/b" below it). */
    public void method_35745(class_4587 matrices, Visitor visitor) { visit(matrices.method_23760(), "", visitor); }

    /**
     * The game's model part applies its own pivot and rotation to the matrix stack before visiting
     * its cubes and children; this stub hands every cube the caller's pose unchanged and ignores
     * the part pose.
     */
    private void visit(class_4587.class_4665 pose, String path, Visitor visitor) {
        for (int index = 0; index < cubes.size(); index++) visitor.visit(pose, path, index, cubes.get(index));
        children.forEach((name, child) -> child.visit(pose, path.isEmpty() ? name : path + "/" + name, visitor));
    }

    void collect(List<class_630> parts) {
        parts.add(this);
        children.values().forEach(child -> child.collect(parts));
    }

    public interface Visitor {
        void visit(class_4587.class_4665 pose, String path, int index, Cube cube);
    }

    public static final class Cube {
        public final class_593[] field_3649;

        public Cube(class_593... polygons) { field_3649 = polygons; }
    }

    public record class_593(class_618[] comp_3184) { }

    public static final class class_618 {
        private final float x;
        private final float y;
        private final float z;

        public class_618(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public float method_74250() { return x; }

        public float method_74251() { return y; }

        public float method_74252() { return z; }
    }
}
