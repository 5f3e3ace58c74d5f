// Stand-in for the host (Minecraft client): math helpers.
package net.minecraft;
public final class class_3532 {
    private class_3532() { }

    /** Hue, saturation and brightness in 0..1 to 0xRRGGBB. */
    public static int method_15369(float hue, float saturation, float brightness) {
        return java.awt.Color.HSBtoRGB(hue, saturation, brightness) & 0xFFFFFF;
    }
}
