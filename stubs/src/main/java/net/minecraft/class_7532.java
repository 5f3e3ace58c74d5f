// Stand-in for the host (Minecraft client): draws a player's face from a skin texture.
package net.minecraft;
public final class class_7532 {
    private class_7532() { }

    /**
     * The hat and flip arguments are ignored here; the game draws the hat layer and turns the face
     * upside down for them.
     */
    public static void method_44445(class_332 graphics, class_2960 skin, int x, int y, int size, boolean hat, boolean flip, int color) {
        graphics.head(skin, x, y, size, color);
    }
}
