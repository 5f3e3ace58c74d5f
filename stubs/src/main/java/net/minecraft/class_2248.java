// Stand-in for the host (Minecraft client): a block.
package net.minecraft;
public class class_2248 {
    private final class_2960 id;

    public class_2248(class_2960 id) { this.id = id; }

    /** The block's item, under the same id. */
    public class_1792 method_8389() { return class_7923.field_41178.method_63535(id); }
}
