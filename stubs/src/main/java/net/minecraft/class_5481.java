// Stand-in for the host (Minecraft client): a line of text ready to draw.
package net.minecraft;
public class class_5481 {
    public static final class_5481 field_26385 = new class_5481("");
    private final String text;

    public class_5481(String text) { this.text = text; }

    @Override public String toString() { return text; }
}
