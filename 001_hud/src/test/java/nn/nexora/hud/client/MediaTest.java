/*
 * Encodes a short MPEG-TS clip in memory and serves it from a loopback HTTP server bound to the
 * port that the http_proxy variable names. A media request to a remote host therefore reaches this
 * server as a proxied request with an absolute URL. The single test asks the host to play one
 * stream at a loopback URL and one, with a layout, at a remote URL. It waits for the media texture
 * to be drawn, then stops all media. It then checks that the texture is released, that the
 * nxhud-media- threads end and that only the proxied request was served.
 */
package nn.nexora.hud.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import nn.nexora.hud.protocol.Command;
import nn.nexora.hud.protocol.Wire;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job J9: FFmpeg (javacv) plays http://203.0.113.7/... through its http_proxy environment variable,
 * which 001_hud/pom.xml sets for the test JVM to the loopback port this test's server takes.
 */
class MediaTest {
    /**
     * The server's threads write to this list and the test reads it, hence a copy-on-write list.
     */
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        String proxy = System.getenv("http_proxy");
        assertNotNull(proxy, "http_proxy is set by surefire (001_hud/pom.xml)");
        // The server takes the proxy's own port, so it acts as the proxy. FFmpeg then sends it the
        // full URL as the request target, which is why the expected request line below includes
        // scheme, host and port.
        server = LocalServers.http(URI.create(proxy).getPort(), Map.of("/media/clip.ts", clip()), REQUESTS);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /** Eight seconds of 64x36 MPEG-1 video in MPEG-TS, so the stream is still playing when stopped. */
    private static byte[] clip() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(out, 64, 36);
                Java2DFrameConverter converter = new Java2DFrameConverter()) {
            recorder.setFormat("mpegts");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG1VIDEO);
            // At 25 frames per second, the 200 frames recorded below make eight seconds.
            recorder.setFrameRate(25);
            recorder.start();
            for (int index = 0; index < 200; index++) {
                BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_3BYTE_BGR);
                Graphics graphics = image.getGraphics();
                // The red channel follows the frame index, 0 to 199, so each frame's colour
                // differs from the last and stays within 0 to 255.
                graphics.setColor(new Color(index, 120, 60));
                graphics.fillRect(0, 0, 64, 36);
                recorder.record(converter.convert(image));
            }
            // stop flushes the encoder and writes the rest of the stream into the buffer before it
            // is read.
            recorder.stop();
        }
        return out.toByteArray();
    }

    @Test
    void videoIsDrawnInItsLayoutUntilStopAllAndLoopbackIsRefused() throws Exception {
        HostSession session = HostSession.connect(HostSession.ALL);
        // The loopback URL uses the server's real port, so a refusal by the client, not a closed
        // port, is what keeps it out of the recorded requests.
        int port = server.getAddress().getPort();
        session.batch(new Command.PlayMedia("t9-local", media("local", "http://127.0.0.1:" + port + "/media/clip.ts")),
                new Command.PlayMediaWithLayout("t9", media("clip", "http://203.0.113.7/media/clip.ts"),
                        new Wire.MediaLayout(64, 36, Wire.Anchor.TOP_LEFT, 10, 20)));
        // Playback starts asynchronously, so the frame is polled until some media texture line
        // appears.
        List<String> frame = LocalServers.poll(() -> session.run("frame"),
                lines -> lines.stream().anyMatch(line -> line.startsWith("texture nxhud:media/")));
        // The layout anchors a 64x36 box at top-left offset 10,20, giving the drawn rectangle
        // 10,20..74,56 over the full 64x36 source.
        assertTrue(frame.stream().anyMatch(line -> line.matches(
                "texture nxhud:media/\\w+ 10,20\\.\\.74,56 from 0,0 size 64x36 of 64x36 #FFFFFFFF")), String.join("\n", frame));

        List<String> stopped = session.batch(new Command.StopMedia("t9", "all"));
        assertTrue(stopped.stream().anyMatch(line -> line.startsWith("texture released nxhud:media/")), String.join("\n", stopped));
        assertFalse(String.join("\n", session.run("frame")).contains("nxhud:media/"));
        // Waits up to five seconds until no thread whose name starts with nxhud-media- is left.
        LocalServers.poll(() -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().startsWith("nxhud-media-")), running -> !running);
        // The one request came through the proxy setting; the loopback URL was refused before FFmpeg opened it.
        assertEquals(Set.of("GET http://203.0.113.7:80/media/clip.ts"), Set.copyOf(REQUESTS));
    }

    private static Wire.Media media(String id, String url) {
        return new Wire.Media(id, url, Wire.MediaKind.VIDEO, 0, false);
    }
}
