// Stand-in for the host (Minecraft client): the item and block registries.
package net.minecraft;
public final class class_7923 {
    public static final Registry<class_1792> field_41178 = new Registry<>(class_1792::new);
    public static final Registry<class_2248> field_41175 = new Registry<>(class_2248::new);

    private class_7923() { }
}
