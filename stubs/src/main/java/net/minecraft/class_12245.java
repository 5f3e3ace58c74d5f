// Stand-in for the host (Minecraft client): a render setup constant.
package net.minecraft;
public final class class_12245 {
    public static final class_12245 field_63976 = new class_12245();
}
