// Stand-in for the host (Minecraft client): a mouse cursor shape.
package net.minecraft;
public final class class_11876 {
    public static final class_11876 field_62455 = new class_11876();

    @Override public String toString() { return "class_11876.field_62455"; }
}
