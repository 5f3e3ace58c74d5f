// Stand-in for the host (Minecraft client): GUI graphics that prints every fill, text, texture and item it draws to the host's output.
package net.minecraft;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import nxhost.Sink;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class class_332 {
    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public class_332(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int method_51421() { return width; }

    public int method_51443() { return height; }

    public Matrix3x2fStack method_51448() { return pose; }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        Sink.line("fill " + area(x1, y1, x2, y2) + " " + Sink.color(color));
    }

    public void method_25293(RenderPipeline pipeline, class_2960 texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        class_1043 registered = class_310.method_1551().method_1531().method_4619(texture);
        Sink.line("texture " + texture + (registered == null ? " (not registered)" : "") + " " + area(x, y, x + width, y + height)
                + " from " + Sink.number(u) + "," + Sink.number(v) + " size " + regionWidth + "x" + regionHeight
                + " of " + textureWidth + "x" + textureHeight + " " + Sink.color(color));
    }

    public void method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        text(text.toString(), x, y, color, shadow);
    }

    public void method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        text(text.toString(), x, y, color, shadow);
    }

    /** Text centred on x, with shadow. */
    public void method_35719(class_327 font, class_5481 text, int centerX, int y, int color) {
        text(text.toString(), centerX - font.method_30880(text) / 2, y, color, true);
    }

    /**
     * The game's item drawing skips an empty stack, while this stub prints a line for every stack
     * it is given.
     */
    public void method_51427(class_1799 stack, int x, int y) { Sink.line("item " + stack + " " + area(x, y, x + 16, y + 16)); }

    public void method_74037(class_11876 cursor) { Sink.line("cursor " + cursor); }

    public void method_71276(class_2561 text, int x, int y) { Sink.line("tooltip \"" + text + "\" at " + point(x, y)); }

    void head(class_2960 skin, int x, int y, int size, int color) {
        Sink.line("head " + skin + " " + area(x, y, x + size, y + size) + " " + Sink.color(color));
    }

    private void text(String text, int x, int y, int color, boolean shadow) {
        float scale = (float) Math.sqrt(Math.abs(pose.determinant()));
        Sink.line("text \"" + text + "\" at " + point(x, y) + " " + Sink.color(color) + (shadow ? " shadow" : "")
                + (Math.abs(scale - 1) > 0.001F ? " scale " + Sink.number(scale) : ""));
    }

    private String area(int x1, int y1, int x2, int y2) { return point(x1, y1) + ".." + point(x2, y2); }

    /** The point under the current pose. */
    private String point(float x, float y) {
        Vector2f p = pose.transformPosition(new Vector2f(x, y));
        return Sink.number(p.x) + "," + Sink.number(p.y);
    }
}
