/*
 * Plays server-requested video and audio streams, with at most two running at once. play records a
 * Playback and starts a daemon thread running decode, which checks that the URL resolves only to
 * public addresses and reads frames with FFmpegFrameGrabber. decode paces video by frame
 * timestamps, publishes the newest RGBA copy through Playback.latest, and writes volume-scaled
 * 16-bit PCM to a javax.sound line. renderOverlay removes finished playbacks, turns pending frames
 * into class_1043 textures and draws one video letterboxed in its layout box. The decoder threads
 * never touch the playbacks map. After close, play does nothing.
 */
package nn.nexora.hud.client.render;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

import nn.nexora.hud.NxHudMod;
import nn.nexora.hud.client.state.HudState;
import nn.nexora.hud.protocol.Wire;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

public final class MediaPlaybackManager implements HudState.MediaSink, AutoCloseable {
    /**
     * play evicts the oldest entry once this many are registered, so starting a third stream stops
     * the earliest one still in the map.
     */
    private static final int MAX_ACTIVE_STREAMS = 2;
    private static final int MAX_VIDEO_WIDTH = 3840;
    private static final int MAX_VIDEO_HEIGHT = 2160;
    /**
     * copyVideoFrame compares the pixel count, not each side, against 3840 × 2160 = 8,294,400, so
     * a 2160 × 3840 portrait frame also passes.
     */
    private static final long MAX_VIDEO_PIXELS = (long) MAX_VIDEO_WIDTH * MAX_VIDEO_HEIGHT;
    /**
     * Both the grabber's resampling target and the output line format use 48 kHz stereo, so
     * decoded samples are written without further rate or channel conversion.
     */
    private static final int AUDIO_RATE = 48_000;
    private static final int AUDIO_CHANNELS = 2;
    /**
     * At 48,000 frames × 2 channels × 2 bytes = 192,000 bytes per second, a 19,200-byte line
     * buffer holds 100 ms of sound.
     */
    private static final int AUDIO_BUFFER_BYTES = 19_200;
    /**
     * Caps the in-memory copy of a looped track: 67,108,864 bytes is about 349 seconds at 192,000
     * bytes per second, and longer tracks end with an IOException.
     */
    private static final int MAX_LOOP_PCM_BYTES = 64 * 1024 * 1024;

    /**
     * Insertion order matters: the first entry is the one play evicts, and renderOverlay shows the
     * last video in this order that has a texture.
     */
    private final Map<HudState.Key, Playback> playbacks = new LinkedHashMap<>();
    private boolean closed;

    /**
     * Without a layout the media fills the whole screen.
     */
    @Override
    public void play(String namespace, Wire.Media media) {
        play(namespace, media, Wire.MediaLayout.fullScreen());
    }

    @Override
    public void play(String namespace, Wire.Media media, Wire.MediaLayout layout) {
        if (closed) return;
        HudState.Key key = new HudState.Key(namespace, media.id());
        // An existing stream with the same key is disposed and removed before the limit check, so
        // replaying an id never evicts a different stream.
        Playback replaced = playbacks.remove(key);
        if (replaced != null) dispose(replaced);
        // With streams A and B registered and C arriving, A (the earliest inserted) is stopped and
        // C takes its place at the end of the order.
        if (playbacks.size() >= MAX_ACTIVE_STREAMS) {
            Iterator<Playback> oldest = playbacks.values().iterator();
            if (oldest.hasNext()) {
                Playback evicted = oldest.next();
                oldest.remove();
                dispose(evicted);
                NxHudMod.LOGGER.warn("Stopped oldest nxhud media stream because the client limit was reached");
            }
        }
        Playback playback = new Playback(key, media, layout);
        playbacks.put(key, playback);
        // The thread is stored once the Playback is in the map; dispose uses it to interrupt a
        // decoder sleeping in pace. Daemon threads do not keep the JVM running on exit.
        playback.thread = Thread.ofPlatform().daemon().name("nxhud-media-" + media.id())
                .start(() -> decode(playback));
    }

    @Override
    public void stop(String namespace, String id) {
        // The id "all" means every stream in the namespace, so a stream whose id is literally
        // "all" can only be stopped along with the rest of its namespace; any other id stops just
        // that exact key.
        if ("all".equals(id)) {
            // Removing through the iterator lets entries be dropped while the map is being walked
            // without a ConcurrentModificationException.
            for (Iterator<Map.Entry<HudState.Key, Playback>> iterator = playbacks.entrySet().iterator();
                    iterator.hasNext();) {
                Map.Entry<HudState.Key, Playback> entry = iterator.next();
                if (!entry.getKey().namespace().equals(namespace)) continue;
                iterator.remove();
                dispose(entry.getValue());
            }
            return;
        }
        Playback playback = playbacks.remove(new HudState.Key(namespace, id));
        if (playback != null) dispose(playback);
    }

    @Override
    public void clear(String namespace) {
        stop(namespace, "all");
    }

    @Override
    public void reset() {
        // Unlike clear, this ignores namespaces; unlike close, it leaves the manager accepting new
        // play calls.
        for (Playback playback : playbacks.values()) dispose(playback);
        playbacks.clear();
    }

    public void renderOverlay(class_332 graphics) {
        if (closed || playbacks.isEmpty()) return;
        Playback visible = null;
        for (Iterator<Map.Entry<HudState.Key, Playback>> iterator = playbacks.entrySet().iterator();
                iterator.hasNext();) {
            Playback playback = iterator.next().getValue();
            // Finished playbacks are reaped here because decode only sets ended and never removes
            // itself from the map.
            if (playback.ended) {
                iterator.remove();
                dispose(playback);
                continue;
            }
            // Every live playback has its pending frame uploaded, even ones not drawn; audio
            // playbacks never publish frames, so this returns at once for them.
            uploadLatest(playback);
            // Later entries overwrite visible, so only the most recently inserted video that has a
            // texture is drawn.
            if (playback.media.kind() == Wire.MediaKind.VIDEO && playback.texture != null) {
                visible = playback;
            }
        }
        if (visible == null) return;
        int screenWidth = graphics.method_51421();
        int screenHeight = graphics.method_51443();
        if (screenWidth <= 0 || screenHeight <= 0) return;
        Wire.MediaLayout layout = visible.layout;
        // A full-screen layout ignores width and height and uses the screen size.
        int boxWidth = layout.isFullScreen() ? screenWidth : layout.width();
        int boxHeight = layout.isFullScreen() ? screenHeight : layout.height();
        // The origin is the anchor point on screen plus the layout offset; for BOTTOM_RIGHT with x
        // = -10 it lies 10 px left of the right edge.
        double originX = switch (layout.anchor()) {
            case TOP_LEFT, CENTER_LEFT, BOTTOM_LEFT -> layout.x();
            case TOP_CENTER, CENTER, BOTTOM_CENTER -> screenWidth / 2.0 + layout.x();
            case TOP_RIGHT, CENTER_RIGHT, BOTTOM_RIGHT -> screenWidth + layout.x();
        };
        double originY = switch (layout.anchor()) {
            case TOP_LEFT, TOP_CENTER, TOP_RIGHT -> layout.y();
            case CENTER_LEFT, CENTER, CENTER_RIGHT -> screenHeight / 2.0 + layout.y();
            case BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT -> screenHeight + layout.y();
        };
        boolean centerX = layout.anchor() == Wire.Anchor.TOP_CENTER
                || layout.anchor() == Wire.Anchor.CENTER
                || layout.anchor() == Wire.Anchor.BOTTOM_CENTER;
        boolean rightX = layout.anchor() == Wire.Anchor.TOP_RIGHT
                || layout.anchor() == Wire.Anchor.CENTER_RIGHT
                || layout.anchor() == Wire.Anchor.BOTTOM_RIGHT;
        boolean centerY = layout.anchor() == Wire.Anchor.CENTER_LEFT
                || layout.anchor() == Wire.Anchor.CENTER
                || layout.anchor() == Wire.Anchor.CENTER_RIGHT;
        boolean bottomY = layout.anchor() == Wire.Anchor.BOTTOM_LEFT
                || layout.anchor() == Wire.Anchor.BOTTOM_CENTER
                || layout.anchor() == Wire.Anchor.BOTTOM_RIGHT;
        // The box is shifted so its matching point sits on the origin. Screen 320 × 240, CENTER
        // anchor, 160 × 90 box, offset 0: origin (160, 120), box left 80, top 75.
        int boxLeft = (int) Math.round(originX - (centerX ? boxWidth / 2.0
                : rightX ? boxWidth : 0.0));
        int boxTop = (int) Math.round(originY - (centerY ? boxHeight / 2.0
                : bottomY ? boxHeight : 0.0));
        // A fit-inside scale keeps the aspect ratio. A 640 × 480 video in that box gets scale
        // min(0.25, 0.1875) = 0.1875 and is drawn at 120 × 90 with left 80 + 20 = 100.
        double scale = Math.min((double) boxWidth / visible.width,
                (double) boxHeight / visible.height);
        int drawWidth = Math.max(1, (int) Math.round(visible.width * scale));
        int drawHeight = Math.max(1, (int) Math.round(visible.height * scale));
        int left = boxLeft + (boxWidth - drawWidth) / 2;
        int top = boxTop + (boxHeight - drawHeight) / 2;
        // The whole box is filled black first, so the bars around the centred video are opaque.
        graphics.method_25294(boxLeft, boxTop, boxLeft + boxWidth, boxTop + boxHeight, 0xFF000000);
        // The full texture (region width × height from 0, 0) is scaled to the draw size with an
        // opaque white tint, which leaves the colours unchanged.
        graphics.method_25293(class_10799.field_56883, visible.textureId, left, top,
                0.0F, 0.0F, drawWidth, drawHeight, visible.width, visible.height,
                visible.width, visible.height, 0xFFFFFFFF);
    }

    @Override
    public void close() {
        // closed is set before reset so later play calls are ignored; a second close does nothing.
        if (closed) return;
        closed = true;
        reset();
    }

    /**
     * Runs on the playback's own thread until the stream ends, fails or is stopped; every exit
     * reaches the finally block that closes audio and sets ended.
     */
    private void decode(Playback playback) {
        try {
            // The URL check, DNS lookup included, runs here on the decoder thread; a rejected URL
            // throws IOException and ends the playback with a warning.
            URI uri = requirePublicAddress(playback.media.url());
            NxHudMod.LOGGER.debug("Starting nxhud {} stream {} from {}",
                    playback.media.kind(), playback.key.id(), uri.getHost());
            // Looped audio is decoded once into memory and replayed, instead of being refetched on
            // each pass as looped video is below.
            if (playback.media.kind() == Wire.MediaKind.AUDIO && playback.media.loop()) {
                decodeLoopedAudio(playback, uri);
                return;
            }
            // Each pass opens a fresh grabber; a non-looping stream leaves after one pass, and a
            // looping one reopens the URL until stopped.
            while (!playback.stopped) {
                FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(uri.toASCIIString());
                boolean started = false;
                try {
                    // FFmpeg may only use the listed protocols, and rw_timeout is in microseconds,
                    // so a read waits at most 5 seconds.
                    grabber.setOption("protocol_whitelist", "http,https,tcp,tls,crypto,data");
                    grabber.setOption("rw_timeout", "5000000");
                    grabber.setOption("user_agent", "nxhud/3.4");
                    // RGBA pixels, signed 16-bit samples
                    grabber.setPixelFormat(26);
                    grabber.setSampleFormat(1);
                    grabber.setSampleRate(AUDIO_RATE);
                    grabber.setAudioChannels(AUDIO_CHANNELS);
                    grabber.start();
                    started = true;
                    // Pacing restarts from this instant on every pass, so the timestamps of a
                    // reopened stream line up with the new pass.
                    long timelineStart = System.nanoTime();
                    Frame frame;
                    while (!playback.stopped && (frame = grabber.grab()) != null) {
                        if (playback.media.kind() == Wire.MediaKind.VIDEO && frame.image != null) {
                            // An early frame waits in pace; each set replaces any frame the render
                            // thread has not yet taken, so only the newest is uploaded.
                            pace(frame.timestamp, timelineStart, playback);
                            if (playback.stopped) break;
                            playback.latest.set(copyVideoFrame(frame));
                        }
                        // Samples are played from video streams too; with volume 0 audio is
                        // skipped entirely, and no output line is ever opened.
                        if (frame.samples != null && playback.media.volume() > 0.0F) {
                            writeAudio(playback, frame);
                        }
                    }
                } finally {
                    // grabber.stop runs only after a successful start, while release always runs.
                    if (started) {
                        try {
                            grabber.stop();
                        } catch (Exception ignored) {
                        }
                    }
                    grabber.release();
                }
                if (!playback.media.loop()) break;
            }
        } catch (InterruptedException exception) {
            // An interrupt typically comes from dispose; the flag is restored and the playback
            // ends without logging.
            Thread.currentThread().interrupt();
        } catch (Exception | LinkageError failure) {
            // LinkageError is caught as well, so a failure to load native code ends this playback
            // with a warning; failures after stopped is set are not logged.
            if (!playback.stopped) {
                NxHudMod.LOGGER.warn("Could not play nxhud media {}:{}", playback.key.namespace(),
                        playback.key.id(), failure);
            }
        } finally {
            // Audio is drained only after a natural end, so queued sound finishes; a stopped
            // playback has its line flushed instead. ended is set last, so renderOverlay removes
            // the playback only after audio is closed.
            closeAudio(playback, !playback.stopped);
            playback.ended = true;
        }
    }

    /**
     * Plays the track once while capturing its scaled PCM into pcm, then rewrites that buffer to
     * the same line until stopped. No pixel format is set because image data is ignored here.
     */
    private void decodeLoopedAudio(Playback playback, URI uri) throws Exception {
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(uri.toASCIIString());
        boolean started = false;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        try {
            grabber.setOption("protocol_whitelist", "http,https,tcp,tls,crypto,data");
            grabber.setOption("rw_timeout", "5000000");
            grabber.setOption("user_agent", "nxhud/3.4");
            // signed 16-bit samples
            grabber.setSampleFormat(1);
            grabber.setSampleRate(AUDIO_RATE);
            grabber.setAudioChannels(AUDIO_CHANNELS);
            grabber.start();
            started = true;
            Frame frame;
            while (!playback.stopped && (frame = grabber.grab()) != null) {
                if (frame.samples != null && playback.media.volume() > 0.0F) {
                    writeAudio(playback, frame, pcm);
                    // Exceeding the cap throws IOException, which decode logs as a failed
                    // playback.
                    if (pcm.size() > MAX_LOOP_PCM_BYTES) {
                        throw new IOException("looped audio exceeds " + MAX_LOOP_PCM_BYTES
                                + " PCM bytes");
                    }
                }
            }
            byte[] loop = pcm.toByteArray();
            SourceDataLine line = playback.audio;
            // An empty capture (volume 0, or no ShortBuffer samples) or an unavailable line ends
            // the playback at once. Each write blocks until the line takes all bytes, which paces
            // the loop to real time.
            if (loop.length == 0 || line == null) return;
            while (!playback.stopped) line.write(loop, 0, loop.length);
        } finally {
            if (started) {
                try {
                    grabber.stop();
                } catch (Exception ignored) {
                }
            }
            grabber.release();
        }
    }

    /**
     * Turns a microsecond timestamp into a System.nanoTime deadline and sleeps in slices of 1 to
     * 20 ms, rechecking stopped after each. For 40,000 µs with 35 ms still to go, it sleeps 20 ms,
     * then 15 ms. Frames behind schedule return at once and are not dropped; timestamps of 0 or
     * less are not paced.
     */
    private static void pace(long timestampMicros, long timelineStart, Playback playback)
            throws InterruptedException {
        if (timestampMicros <= 0) return;
        long target = timelineStart + timestampMicros * 1_000L;
        while (!playback.stopped) {
            long remaining = target - System.nanoTime();
            if (remaining <= 0) return;
            Thread.sleep(Math.min(20L, Math.max(1L, remaining / 1_000_000L)));
        }
    }

    /**
     * Copies the first plane into a new tightly packed array of four bytes per pixel, matching the
     * RGBA format requested in decode, so the published frame holds its own bytes.
     */
    private static VideoFrame copyVideoFrame(Frame frame) throws IOException {
        int width = frame.imageWidth;
        int height = frame.imageHeight;
        long pixels = (long) width * height;
        if (width < 1 || height < 1 || pixels > MAX_VIDEO_PIXELS) {
            throw new IOException("video frame exceeds 4K limit");
        }
        if (frame.image == null || frame.image.length == 0
                || !(frame.image[0] instanceof ByteBuffer source)
                || frame.imageStride <= 0) {
            throw new IOException("FFmpeg returned an unsupported video pixel buffer");
        }
        // Rows may be padded: with width 1918, rowBytes is 7,672 while the stride could be 7,680,
        // and only the first 7,672 bytes of each source row are kept. An overflow in multiplyExact
        // throws ArithmeticException, which decode catches as an Exception.
        int rowBytes = Math.multiplyExact(width, 4);
        int stride = frame.imageStride;
        if (stride < rowBytes) throw new IOException("invalid FFmpeg video stride");
        byte[] rgba = new byte[Math.multiplyExact(rowBytes, height)];
        // The duplicate moves its own position, leaving the source buffer's position unchanged.
        ByteBuffer input = source.duplicate();
        for (int row = 0; row < height; row++) {
            int sourceOffset = Math.multiplyExact(row, stride);
            input.position(sourceOffset);
            input.get(rgba, row * rowBytes, rowBytes);
        }
        return new VideoFrame(width, height, rgba);
    }

    private static void writeAudio(Playback playback, Frame frame) {
        writeAudio(playback, frame, null);
    }

    /**
     * Accepts either one interleaved buffer or one planar buffer per channel, and emits
     * interleaved little-endian stereo to the line and, when given, to loopBuffer.
     */
    private static void writeAudio(Playback playback, Frame frame, ByteArrayOutputStream loopBuffer) {
        ShortBuffer[] samples = new ShortBuffer[frame.samples.length];
        int available = Integer.MAX_VALUE;
        for (int index = 0; index < samples.length; index++) {
            Buffer buffer = frame.samples[index];
            // Any plane that is not a ShortBuffer drops the whole frame silently; available ends
            // as the smallest remaining count across planes.
            if (!(buffer instanceof ShortBuffer shortBuffer)) return;
            samples[index] = shortBuffer.duplicate();
            available = Math.min(available, samples[index].remaining());
        }
        if (samples.length == 0 || available == 0 || available == Integer.MAX_VALUE) return;
        SourceDataLine line = playback.audio;
        // The line is opened lazily on the first usable samples; after a failure audioUnavailable
        // stays set, so opening is tried only once per playback.
        if (line == null) {
            if (playback.audioUnavailable) return;
            try {
                AudioFormat format = new AudioFormat(AUDIO_RATE, 16, AUDIO_CHANNELS, true, false);
                DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
                line = (SourceDataLine) AudioSystem.getLine(info);
                line.open(format, AUDIO_BUFFER_BYTES);
                line.start();
                playback.audio = line;
            } catch (LineUnavailableException | IllegalArgumentException exception) {
                NxHudMod.LOGGER.warn("Could not open audio output for nxhud media {}:{}",
                        playback.key.namespace(), playback.key.id(), exception);
                playback.audioUnavailable = true;
                return;
            }
        }
        if (playback.audioUnavailable || playback.stopped) return;
        // A single buffer is read as interleaved stereo, so 1,024 remaining samples give 512
        // frames. With several planes, channels past the last plane reuse it, and planes beyond
        // the second are ignored.
        int channelCount = samples.length == 1 ? AUDIO_CHANNELS : samples.length;
        int frames = samples.length == 1 ? available / AUDIO_CHANNELS : available;
        if (frames <= 0) return;
        ByteBuffer pcm = ByteBuffer.allocate(frames * AUDIO_CHANNELS * (Short.BYTES / Byte.BYTES))
                .order(ByteOrder.LITTLE_ENDIAN);
        float volume = playback.media.volume();
        for (int frameIndex = 0; frameIndex < frames; frameIndex++) {
            for (int channel = 0; channel < AUDIO_CHANNELS; channel++) {
                ShortBuffer buffer = samples.length == 1 ? samples[0]
                        : samples[Math.min(channel, channelCount - 1)];
                // Interleaved reads advance the duplicate's position, while planar reads index
                // from each plane's position, so the frame's own buffers are never moved.
                int sample = samples.length == 1 ? buffer.get() : buffer.get(buffer.position() + frameIndex);
                // Volume scaling is clamped to 16 bits: sample 30,000 at volume 1.5 gives 45,000,
                // written as 32,767.
                int scaled = Math.round(sample * volume);
                pcm.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scaled)));
            }
        }
        int length = pcm.position();
        line.write(pcm.array(), 0, length);
        // The loop copy holds the already scaled bytes, so the volume is baked into replayed
        // audio.
        if (loopBuffer != null) loopBuffer.write(pcm.array(), 0, length);
    }

    /**
     * Accepts only absolute http or https URLs whose host is neither localhost nor a name ending
     * in .local, with no user info or fragment. Every address the host resolves to must pass
     * isPublic, so one private address rejects the URL. The URI is returned as parsed for FFmpeg
     * to open.
     */
    private static URI requirePublicAddress(String value) throws IOException {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            if (!uri.isAbsolute() || scheme == null
                    || (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))
                    || uri.getHost() == null || uri.getHost().equalsIgnoreCase("localhost")
                    || uri.getHost().endsWith(".local") || uri.getUserInfo() != null
                    || uri.getFragment() != null) {
                throw new IOException("only public HTTP(S) media URLs are allowed");
            }
            for (InetAddress address : InetAddress.getAllByName(uri.getHost())) {
                if (!isPublic(address)) {
                    throw new IOException("media host resolves to a private or local address");
                }
            }
            return uri;
        } catch (URISyntaxException exception) {
            throw new IOException("invalid media URL", exception);
        }
    }

    private static boolean isPublic(InetAddress address) {
        // Java's own checks reject the wildcard address, loopback, link-local, site-local (10/8,
        // 172.16/12 and 192.168/16 for IPv4) and multicast.
        if (address.isAnyLocalAddress() || address.isLoopbackAddress()
                || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                || address.isMulticastAddress()) return false;
        byte[] bytes = address.getAddress();
        if (address instanceof Inet4Address) {
            int first = bytes[0] & 0xFF;
            int second = bytes[1] & 0xFF;
            return first != 0 && first < 224
                    && !(first == 100 && second >= 64 && second <= 127)
                    && !(first == 198 && (second == 18 || second == 19));
        }
        // For IPv6, masking the first byte with 0xFE rejects fc00::/7, since both 0xFC and 0xFD
        // become 0xFC; other address types pass.
        return !(address instanceof Inet6Address) || (bytes[0] & 0xFE) != 0xFC;
    }

    /**
     * getAndSet takes the pending frame so each one is uploaded once; nothing happens if no frame
     * arrived since the last call.
     */
    private void uploadLatest(Playback playback) {
        VideoFrame frame = playback.latest.getAndSet(null);
        if (frame == null || playback.stopped) return;
        class_310 minecraft = class_310.method_1551();
        // A first frame or a size change replaces the texture under a fresh random id, releasing
        // the old one first.
        if (playback.texture == null || playback.width != frame.width
                || playback.height != frame.height) {
            releaseTexture(playback);
            class_1011 image = new class_1011(class_1011.class_1012.field_4997, frame.width, frame.height, false);
            playback.texture = new class_1043(() ->
                    "nxhud media " + playback.key.id(), image);
            playback.textureId = class_2960.method_60655("nxhud",
                    "media/" + UUID.randomUUID().toString().replace("-", ""));
            playback.width = frame.width;
            playback.height = frame.height;
            minecraft.method_1531().method_4616(playback.textureId, playback.texture);
        }
        class_1011 image = playback.texture.method_4525();
        // Bytes arrive as R, G, B, A and are packed as alpha, red, green, blue: (0x10, 0x20, 0x30,
        // 0xFF) becomes 0xFF102030.
        int offset = 0;
        for (int y = 0; y < frame.height; y++) {
            for (int x = 0; x < frame.width; x++) {
                int red = frame.rgba[offset++] & 0xFF;
                int green = frame.rgba[offset++] & 0xFF;
                int blue = frame.rgba[offset++] & 0xFF;
                int alpha = frame.rgba[offset++] & 0xFF;
                image.method_61941(x, y, alpha << 24 | red << 16 | green << 8 | blue);
            }
        }
        playback.texture.method_4524();
    }

    /**
     * Setting stopped first makes the decode loops, pace and writeAudio give up, and the interrupt
     * wakes a sleeping pace. Audio is flushed rather than drained so sound stops at once, and
     * latest is cleared so no frame is uploaded afterwards.
     */
    private void dispose(Playback playback) {
        playback.stopped = true;
        Thread thread = playback.thread;
        if (thread != null) thread.interrupt();
        closeAudio(playback, false);
        releaseTexture(playback);
        playback.latest.set(null);
    }

    private static void closeAudio(Playback playback, boolean drain) {
        SourceDataLine line = playback.audio;
        // Clearing the field before closing makes a repeated call return early.
        playback.audio = null;
        if (line == null) return;
        if (drain) {
            try {
                // drain waits until buffered audio has played; a RuntimeException from it is
                // ignored so the line is still stopped and closed.
                line.drain();
            } catch (RuntimeException ignored) {
            }
        } else {
            line.flush();
        }
        line.stop();
        line.close();
    }

    private static void releaseTexture(Playback playback) {
        // Width and height go back to 0 so the next uploadLatest creates a new texture.
        if (playback.textureId != null) {
            class_310.method_1551().method_1531().method_4615(playback.textureId);
            playback.textureId = null;
            playback.texture = null;
            playback.width = 0;
            playback.height = 0;
        }
    }

    /**
     * Per-stream state shared across threads: the volatile flags, audio and latest are written by
     * the decoder thread or by dispose, while thread, texture, textureId, width and height are
     * used only by callers of the public methods.
     */
    private static final class Playback {
        private final HudState.Key key;
        private final Wire.Media media;
        private final Wire.MediaLayout layout;
        private final AtomicReference<VideoFrame> latest = new AtomicReference<>();
        private volatile boolean stopped;
        private volatile boolean ended;
        private volatile boolean audioUnavailable;
        private volatile SourceDataLine audio;
        private Thread thread;
        private class_1043 texture;
        private class_2960 textureId;
        private int width;
        private int height;

        private Playback(HudState.Key key, Wire.Media media, Wire.MediaLayout layout) {
            this.key = key;
            this.media = media;
            this.layout = layout;
        }
    }

    /**
     * Tightly packed row-major RGBA, so rgba.length is width × height × 4.
     */
    private record VideoFrame(int width, int height, byte[] rgba) {
    }
}
