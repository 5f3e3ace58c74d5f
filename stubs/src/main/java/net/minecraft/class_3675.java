// Stand-in for the host (Minecraft client): holds the input kinds.
package net.minecraft;
public final class class_3675 {
    private class_3675() { }

    public enum class_307 { field_1668 }
}
