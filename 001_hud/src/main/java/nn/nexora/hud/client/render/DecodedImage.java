/*
 * Owns the native frames produced by a decoder, plus the size, timing and loop data needed to play
 * them, until each frame is either handed off with transferred or released by close.
 */
package nn.nexora.hud.client.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1011;

/// Holds the native frames of one decoded image until they are transferred or closed.
final class DecodedImage implements AutoCloseable {
    private final List<class_1011> frames;
    private final int width;
    private final int height;
    /**
     * Cumulative end time of each frame in milliseconds; a single image uses Integer.MAX_VALUE, so
     * its one frame never ends.
     */
    private final int[] frameEnds;
    private final int durationMillis;
    private final int plays;

    DecodedImage(List<class_1011> frames, int width, int height, int[] frameEnds, int durationMillis, int plays) {
        // The list copy must be mutable because transferred and close modify it.
        this.frames = new ArrayList<>(frames);
        this.width = width;
        this.height = height;
        this.frameEnds = frameEnds.clone();
        this.durationMillis = durationMillis;
        this.plays = plays;
    }

    static DecodedImage single(class_1011 image) {
        return new DecodedImage(List.of(image), image.method_4307(), image.method_4323(), new int[]{Integer.MAX_VALUE}, 0, 1);
    }

    int frameCount() { return frames.size(); }
    int width() { return width; }
    int height() { return height; }
    int[] frameEnds() { return frameEnds.clone(); }
    int durationMillis() { return durationMillis; }
    int plays() { return plays; }
    /**
     * Widened to long before multiplying, so that width times height times frame count cannot
     * overflow int.
     */
    long pixels() { return (long) width * height * frames.size(); }
    class_1011 frame(int index) { return frames.get(index); }
    /// Marks one frame as handed off so close() no longer releases it.
    void transferred(int index) { frames.set(index, null); }

    @Override
    public void close() {
        // Frames already transferred are null and are skipped.
        for (class_1011 frame : frames) if (frame != null) frame.close();
        frames.clear();
    }
}
