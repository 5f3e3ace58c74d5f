// Stand-in for the host (Minecraft client): a 2-D vector.
package net.minecraft;
public final class class_241 {
    public static final class_241 field_1340 = new class_241(0F, 0F);
    private final float x;
    private final float y;

    public class_241(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override public String toString() { return "(" + x + ", " + y + ")"; }
}
