// Stand-in for the host (Minecraft client): a wolf armor model.
package net.minecraft;
public class class_624 extends class_583<class_10042> {
    public class_624(class_630 root) { super(root); }
}
