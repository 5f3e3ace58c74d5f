// Stand-in for the host (Minecraft client): holds the equipment layer kinds.
package net.minecraft;
public final class class_10186 {
    private class_10186() { }

    public enum class_10190 { field_54129, field_63622 }
}
