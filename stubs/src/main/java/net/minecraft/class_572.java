// Stand-in for the host (Minecraft client): a humanoid model.
package net.minecraft;
public class class_572<T> extends class_583<T> {
    public class_572(class_630 root) { super(root); }
}
