// Stand-in for the host (Minecraft client): an entity model: a root part.
package net.minecraft;
import java.util.ArrayList;
import java.util.List;

public class class_583<T> {
    private final class_630 root;

    public class_583(class_630 root) { this.root = root; }

    /** Every part, the root first. */
    public List<class_630> method_63513() {
        List<class_630> parts = new ArrayList<>();
        root.collect(parts);
        return parts;
    }

    /** Poses the model for a state; the parts keep their poses here. */
    public void method_2819(class_10042 state) { }

    public class_630 method_63512() { return root; }
}
