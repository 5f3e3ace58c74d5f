// Stand-in for the host (Minecraft client): a render setup constant.
package net.minecraft;
public final class class_12246 {
    public static final class_12246 field_63980 = new class_12246();
}
