// Stand-in for the host (Minecraft client): data component types.
package net.minecraft;
public final class class_9334 {
    public static final ComponentType<class_9275> field_49623 = new ComponentType<>("class_9334.field_49623");
    public static final ComponentType<class_10192> field_54196 = new ComponentType<>("class_9334.field_54196");

    private class_9334() { }
}
