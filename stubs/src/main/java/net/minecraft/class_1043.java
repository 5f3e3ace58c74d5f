// Stand-in for the host (Minecraft client): a texture holding a native image until closed.
package net.minecraft;
import java.util.function.Supplier;

public class class_1043 implements AutoCloseable {
    private final Supplier<String> label;
    private class_1011 image;
    private Object gpuTexture = new Object();

    public class_1043(Supplier<String> label, class_1011 image) {
        this.label = label;
        this.image = image;
    }

    public class_1011 method_4525() { return image; }

    /** The GPU texture; null once closed. */
    public Object method_71659() { return gpuTexture; }

    /** Uploads the image; there is no GPU here, so it only checks the texture is open. */
    public void method_4524() {
        if (image == null) throw new IllegalStateException("texture is closed");
    }

    @Override public void close() {
        if (image != null) image.close();
        image = null;
        gpuTexture = null;
    }

    @Override public String toString() { return label.get() + (image == null ? " (closed)" : " " + image.method_4307() + "x" + image.method_4323()); }
}
