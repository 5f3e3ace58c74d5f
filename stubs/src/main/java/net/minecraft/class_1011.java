// Stand-in for the host (Minecraft client): a native image: ARGB pixels; PNG bytes decode through javax.imageio.
package net.minecraft;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import javax.imageio.ImageIO;

public class class_1011 implements AutoCloseable {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    private final int width;
    private final int height;
    private int[] pixels;

    public class_1011(int width, int height, boolean clear) { this(class_1012.field_4997, width, height, clear); }

    /**
     * The format and clear flag are ignored here, so every image is zero-filled ARGB ints; the
     * game's native image allocates per format and leaves memory uncleared when clear is false.
     */
    public class_1011(class_1012 format, int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("invalid image size " + width + "x" + height);
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    public static class_1011 method_49277(byte[] bytes) throws IOException {
        if (bytes.length < PNG.length || !Arrays.equals(bytes, 0, PNG.length, PNG, 0, PNG.length)) throw new IOException("not a PNG image");
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
        if (decoded == null) throw new IOException("unreadable PNG image");
        class_1011 image = new class_1011(decoded.getWidth(), decoded.getHeight(), false);
        decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public int method_4307() { return width; }

    public int method_4323() { return height; }

    public void method_61941(int x, int y, int argb) {
        if (pixels == null) throw new IllegalStateException("image is closed");
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("pixel " + x + "," + y + " outside the image");
        pixels[y * width + x] = argb;
    }

    public int pixel(int x, int y) { return pixels[y * width + x]; }

    @Override public void close() { pixels = null; }

    public enum class_1012 { field_4997 }
}
