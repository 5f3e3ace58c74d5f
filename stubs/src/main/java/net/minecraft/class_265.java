// Stand-in for the host (Minecraft client): a block shape made of boxes in block-local space.
package net.minecraft;
import java.util.List;

public class class_265 {
    private final List<class_238> boxes;

    public class_265(List<class_238> boxes) { this.boxes = List.copyOf(boxes); }

    /** Whether the shape has no boxes. */
    public boolean method_1110() { return boxes.isEmpty(); }

    public List<class_238> method_1090() { return boxes; }

    /** The bounds of all boxes; the shape must not be empty. */
    public class_238 method_1107() { return boxes.stream().reduce(class_238::method_991).orElseThrow(); }
}
