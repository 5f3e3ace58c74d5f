/*
 * Decodes GIF bytes with the ImageIO GIF reader into one full-canvas native image per frame. Each
 * frame is drawn over a shared ARGB canvas after the previous frame's disposal is applied, and the
 * whole canvas is then copied out, so every output frame stands alone. Frame count, canvas size,
 * total pixels and cycle time are checked against fixed limits. On failure, the native frames
 * already made are closed before the exception is rethrown. Frame end times, total duration and
 * the loop count from the first frame go into the returned DecodedImage.
 */
package nn.nexora.hud.client.render;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import net.minecraft.class_1011;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/// Composites a GIF stream into independent, natively readable RGBA frames.
final class GifDecoder {
    /**
     * MAX_FRAME_PIXELS equals 8192 × 8192, MAX_ANIMATION_PIXELS is twice that summed over all
     * frames, and MAX_CYCLE_MILLIS is 30 minutes.
     */
    static final int MAX_FRAMES = 1024;
    static final int MAX_DIMENSION = 8192;
    static final long MAX_FRAME_PIXELS = 67_108_864L;
    static final long MAX_ANIMATION_PIXELS = 134_217_728L;
    static final int MAX_CYCLE_MILLIS = 1_800_000;
    /**
     * Native metadata format names of the JDK GIF plugin, used to read the stream and per-image
     * trees.
     */
    private static final String STREAM_FORMAT = "javax_imageio_gif_stream_1.0";
    private static final String IMAGE_FORMAT = "javax_imageio_gif_image_1.0";

    private GifDecoder() {}

    /**
     * Checks the six-byte GIF87a or GIF89a signature; arrays shorter than six bytes never match.
     */
    static boolean matches(byte[] value) {
        return value.length >= 6
                && value[0] == 'G' && value[1] == 'I' && value[2] == 'F' && value[3] == '8'
                && (value[4] == '7' || value[4] == '9') && value[5] == 'a';
    }

    /// Decodes every GIF frame after applying disposal methods to the virtual canvas.
    static DecodedImage decode(byte[] value) throws IOException {
        List<class_1011> frames = new ArrayList<>();
        // The stream caches in memory, so decoding does not use temporary files.
        try (ImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(value))) {
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
            if (!readers.hasNext()) throw new IOException("GIF reader is unavailable");
            ImageReader reader = readers.next();
            try {
                // Backward seeking stays allowed so frames and metadata can be read by index, and
                // metadata is kept because delays, disposal and loop count come from it;
                // getNumImages(true) scans the whole stream.
                reader.setInput(input, false, false);
                int count = reader.getNumImages(true);
                if (count < 1 || count > MAX_FRAMES) {
                    throw new IOException("GIF frame count exceeds client limits");
                }
                Size canvasSize = canvasSize(reader.getStreamMetadata(), reader);
                // Checked before the canvas is allocated; a 4096 × 4096 canvas has 16,777,216
                // pixels, so up to 8 frames fit the animation limit and 9 are rejected.
                validateCanvas(canvasSize.width, canvasSize.height, count);

                BufferedImage canvas = new BufferedImage(canvasSize.width, canvasSize.height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = canvas.createGraphics();
                int[] frameEnds = new int[count];
                int duration = 0;
                FrameInfo previous = null;
                BufferedImage restore = null;
                int plays = 1;
                try {
                    // SrcOver lets transparent frame pixels leave the canvas below them visible.
                    graphics.setComposite(AlphaComposite.SrcOver);
                    for (int index = 0; index < count; index++) {
                        // The previous frame's disposal runs just before the next frame is drawn,
                        // so the copy already taken for the previous frame still shows its pixels.
                        if (previous != null) {
                            if (previous.disposal == Disposal.BACKGROUND) {
                                // Restoring to background clears the previous frame's rectangle to
                                // transparent pixels.
                                graphics.setComposite(AlphaComposite.Clear);
                                graphics.fillRect(previous.left, previous.top, previous.width, previous.height);
                                graphics.setComposite(AlphaComposite.SrcOver);
                            } else if (previous.disposal == Disposal.PREVIOUS && restore != null) {
                                // Src replaces the canvas with the snapshot exactly, transparency
                                // included.
                                graphics.setComposite(AlphaComposite.Src);
                                graphics.drawImage(restore, 0, 0, null);
                                graphics.setComposite(AlphaComposite.SrcOver);
                                restore.flush();
                            }
                            // Cleared even when the disposal is KEEP, so a snapshot never outlives
                            // the frame that follows its owner.
                            restore = null;
                        }

                        IIOMetadata metadata = reader.getImageMetadata(index);
                        FrameInfo current = frameInfo(metadata, canvasSize);
                        // Taken before this frame is drawn, so restoring returns the canvas to how
                        // it looked before it.
                        if (current.disposal == Disposal.PREVIOUS) restore = copy(canvas);
                        BufferedImage frame = reader.read(index);
                        try {
                            if (frame.getWidth() != current.width || frame.getHeight() != current.height) {
                                throw new IOException("GIF frame dimensions do not match metadata");
                            }
                            graphics.drawImage(frame, current.left, current.top, null);
                        } finally {
                            frame.flush();
                        }
                        // Three frames of 100 ms give end times 100, 200 and 300; an int overflow
                        // raises ArithmeticException, reported below as an IOException.
                        duration = Math.addExact(duration, current.delayMillis);
                        if (duration > MAX_CYCLE_MILLIS) {
                            throw new IOException("GIF cycle duration exceeds client limits");
                        }
                        frameEnds[index] = duration;
                        // Copies the whole composited canvas, not just this frame's rectangle.
                        frames.add(nativeCopy(canvas));
                        // The loop count is read from the first frame's metadata only.
                        if (index == 0) plays = plays(metadata);
                        previous = current;
                    }
                } catch (ArithmeticException exception) {
                    throw new IOException("GIF duration exceeds client limits", exception);
                } finally {
                    graphics.dispose();
                    canvas.flush();
                    if (restore != null) restore.flush();
                }
                // From here the native frames belong to the returned DecodedImage.
                return new DecodedImage(frames, canvasSize.width, canvasSize.height, frameEnds, duration, plays);
            } finally {
                reader.dispose();
            }
        } catch (IOException | RuntimeException exception) {
            // Releases native images of frames decoded before the failure.
            frames.forEach(class_1011::close);
            throw exception;
        }
    }

    /// Prefers the logical screen size and falls back to the first frame's size.
    private static Size canvasSize(IIOMetadata metadata, ImageReader reader) throws IOException {
        // Uses the logical screen size when the stream metadata has it; otherwise the first
        // frame's size.
        if (metadata != null) {
            Node descriptor = child(metadata.getAsTree(STREAM_FORMAT), "LogicalScreenDescriptor");
            if (descriptor != null) {
                return new Size(
                        attribute(descriptor, "logicalScreenWidth"),
                        attribute(descriptor, "logicalScreenHeight")
                );
            }
        }
        return new Size(reader.getWidth(0), reader.getHeight(0));
    }

    private static FrameInfo frameInfo(IIOMetadata metadata, Size canvas) throws IOException {
        Node root = metadata.getAsTree(IMAGE_FORMAT);
        Node descriptor = child(root, "ImageDescriptor");
        if (descriptor == null) throw new IOException("GIF image descriptor is missing");
        int left = attribute(descriptor, "imageLeftPosition");
        int top = attribute(descriptor, "imageTopPosition");
        int width = attribute(descriptor, "imageWidth");
        int height = attribute(descriptor, "imageHeight");
        // Bounds are summed as long; for example, left 8000 with width 500 on an 8192-wide canvas
        // ends at 8500 and is rejected.
        if (left < 0 || top < 0 || width <= 0 || height <= 0
                || (long) left + width > canvas.width || (long) top + height > canvas.height) {
            throw new IOException("GIF frame lies outside its logical screen");
        }
        Node control = child(root, "GraphicControlExtension");
        // Without a graphic control extension the delay is zero and the disposal is none.
        int centiseconds = control == null ? 0 : attribute(control, "delayTime");
        // Delays of 0 or 1 centisecond become 100 ms, and others convert at 10 ms per centisecond,
        // so 5 becomes 50 ms; multiplyExact overflow is caught by decode.
        int delayMillis = centiseconds <= 1 ? 100 : Math.multiplyExact(centiseconds, 10);
        String disposal = control == null ? "none" : textAttribute(control, "disposalMethod");
        // Any other disposal value, including none, keeps the canvas as drawn.
        Disposal mode = switch (disposal) {
            case "restoreToBackgroundColor" -> Disposal.BACKGROUND;
            case "restoreToPrevious" -> Disposal.PREVIOUS;
            default -> Disposal.KEEP;
        };
        return new FrameInfo(left, top, width, height, delayMillis, mode);
    }

    /**
     * Looks for the NETSCAPE 2.0 loop extension; without one the image plays once.
     */
    private static int plays(IIOMetadata metadata) throws IOException {
        Node extensions = child(metadata.getAsTree(IMAGE_FORMAT), "ApplicationExtensions");
        if (extensions == null) return 1;
        for (Node node = extensions.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof IIOMetadataNode extension && "ApplicationExtension".equals(node.getNodeName())) {
                String application = textAttribute(node, "applicationID");
                String authentication = textAttribute(node, "authenticationCode");
                Object data = extension.getUserObject();
                if ("NETSCAPE".equals(application) && "2.0".equals(authentication)
                        && data instanceof byte[] bytes && bytes.length >= 3 && bytes[0] == 1) {
                    // The repeat count is a little-endian 16-bit value; zero, which that extension
                    // uses for endless looping, stays 0, and otherwise one play is added, so 2
                    // repeats give 3 plays.
                    int repeats = (bytes[1] & 0xff) | ((bytes[2] & 0xff) << 8);
                    return repeats == 0 ? 0 : repeats + 1;
                }
            }
        }
        return 1;
    }

    /**
     * Each row is read as packed ARGB ints and written pixel by pixel; the native image is closed
     * if copying fails so it is not leaked.
     */
    private static class_1011 nativeCopy(BufferedImage source) {
        int width = source.getWidth();
        int height = source.getHeight();
        class_1011 result = new class_1011(width, height, true);
        try {
            int[] row = new int[width];
            for (int y = 0; y < height; y++) {
                source.getRGB(0, y, width, 1, row, 0, width);
                for (int x = 0; x < width; x++) result.method_61941(x, y, row[x]);
            }
            return result;
        } catch (RuntimeException | Error exception) {
            result.close();
            throw exception;
        }
    }

    /**
     * Src makes the copy exact, transparent pixels included.
     */
    private static BufferedImage copy(BufferedImage source) {
        BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = result.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.Src);
            graphics.drawImage(source, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return result;
    }

    /**
     * Rejects empty or oversized canvases and checks the animation total as one canvas size times
     * the frame count, in long arithmetic.
     */
    private static void validateCanvas(int width, int height, int frames) throws IOException {
        long pixels = (long) width * height;
        if (width <= 0 || height <= 0
                || width > MAX_DIMENSION || height > MAX_DIMENSION
                || pixels > MAX_FRAME_PIXELS
                || pixels * frames > MAX_ANIMATION_PIXELS) {
            throw new IOException("GIF dimensions exceed client limits");
        }
    }

    /**
     * Returns the first direct child with the given name, or null, including for a null parent.
     */
    private static Node child(Node parent, String name) {
        if (parent == null) return null;
        for (Node value = parent.getFirstChild(); value != null; value = value.getNextSibling()) {
            if (name.equals(value.getNodeName())) return value;
        }
        return null;
    }

    /**
     * A missing attribute and a non-numeric value both become IOException.
     */
    private static int attribute(Node node, String name) throws IOException {
        String value = textAttribute(node, name);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            throw new IOException("invalid GIF metadata attribute " + name, exception);
        }
    }

    private static String textAttribute(Node node, String name) throws IOException {
        NamedNodeMap attributes = node.getAttributes();
        Node value = attributes == null ? null : attributes.getNamedItem(name);
        if (value == null) throw new IOException("missing GIF metadata attribute " + name);
        return value.getNodeValue();
    }

    /**
     * KEEP covers none and any unrecognized disposal method.
     */
    private enum Disposal { KEEP, BACKGROUND, PREVIOUS }
    private record Size(int width, int height) {}
    private record FrameInfo(int left, int top, int width, int height, int delayMillis, Disposal disposal) {}
}
