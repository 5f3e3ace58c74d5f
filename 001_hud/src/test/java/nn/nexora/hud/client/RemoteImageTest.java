/*
 * Serves PNGs from a loopback HTTPS server that is reached only through a CONNECT proxy, which the
 * JVM's HTTPS proxy properties point to for this class. The host is asked to draw three images:
 * one whose hash matches, one whose body does not match its hash, and one at a loopback host.
 * While ticks and frames are polled, standard error goes to a buffer so logged failures can be
 * checked; afterwards it is restored and the buffer is replayed. The checks cover the drawn
 * rectangle, the two logged reasons, the paths the server saw and the CONNECT lines the proxy saw.
 */
package nn.nexora.hud.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import nn.nexora.hud.protocol.Command;
import nn.nexora.hud.protocol.Wire;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job J7: https://203.0.113.7/... is fetched through the JVM's https.proxyHost/https.proxyPort, a
 * local CONNECT proxy that hands it to a local HTTPS server, which the JVM trusts (001_hud/pom.xml).
 */
class RemoteImageTest {
    /**
     * The test fills this before the images are requested, and the server reads it on its own
     * threads, hence the concurrent map.
     */
    private static final Map<String, byte[]> BODIES = new ConcurrentHashMap<>();
    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static final List<String> CONNECTS = new CopyOnWriteArrayList<>();
    private static HttpServer server;
    private static ServerSocket proxy;

    @BeforeAll
    static void start() throws Exception {
        server = LocalServers.https(BODIES, REQUESTS);
        // The proxy tunnels every CONNECT to the HTTPS server's port, whatever host the request
        // names.
        proxy = LocalServers.connectProxy(server.getAddress().getPort(), CONNECTS);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    @AfterAll
    static void stop() throws Exception {
        // Cleared here so later test classes do not fetch through a proxy that is about to close.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.stop(0);
        proxy.close();
    }

    @Test
    void imageIsFetchedCheckedDecodedAndDrawnAndFailuresAreLogged() throws Exception {
        int colour = (int) (System.nanoTime() & 0xFFFFFF);
        byte[] png = LocalServers.png(32, 16, colour);
        BODIES.put("/img/ok.png", png);
        // wrong.png is served, but its expected hash belongs to a 4x4 image, so the body never
        // matches.
        BODIES.put("/img/wrong.png", LocalServers.png(8, 8, colour));
        String sha = LocalServers.sha256(png);
        String wrongSha = LocalServers.sha256(LocalServers.png(4, 4, colour));
        // The hash of a 2x2 image that is never served. The loopback URL must be refused before
        // any request, so only this hash shows up in the log.
        String localSha = LocalServers.sha256(LocalServers.png(2, 2, colour));
        HostSession session = HostSession.connect(HostSession.ALL);
        session.batch(image("ok", "https://203.0.113.7/img/ok.png", sha), image("wrong", "https://203.0.113.7/img/wrong.png", wrongSha),
                image("local", "https://127.0.0.1/img/ok.png", localSha));

        // A failure is logged (slf4j-simple writes to System.err) and the element is not drawn.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Kept so the finally can restore the real stream even if polling fails.
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        List<String> frame;
        try {
            // Polls until the good hash appears in a frame and both failure hashes appear in the
            // log by their first 12 characters.
            frame = LocalServers.poll(() -> {
                session.run("tick");
                return session.run("frame");
            }, lines -> String.join("\n", lines).contains(sha) && log.toString().contains(wrongSha.substring(0, 12))
                    && log.toString().contains(localSha.substring(0, 12)));
        } finally {
            System.setErr(err);
            // The captured log is written to the real error stream so it still shows in the test
            // output.
            err.print(log);
        }
        // Position 10,20 plus the declared 32x16 size gives the rectangle 10,20..42,36.
        assertTrue(frame.contains("texture nxhud:textures/remote/" + sha + ".png 10,20..42,36 from 0,0 size 32x16 of 32x16 #FFFFFFFF"),
                String.join("\n", frame));
        assertFalse(String.join("\n", frame).contains(wrongSha) || String.join("\n", frame).contains(localSha));
        assertTrue(log.toString().contains("Could not load nxhud image " + wrongSha.substring(0, 12) + ": IOException: SHA-256 mismatch"));
        assertTrue(log.toString().contains("Could not load nxhud image " + localSha.substring(0, 12)
                + ": IOException: image host resolved to a non-public address"));
        // Both 203.0.113.7 requests were tunnelled to the local server; the loopback one reached nothing.
        assertEquals(Set.of("GET /img/ok.png", "GET /img/wrong.png"), Set.copyOf(REQUESTS));
        assertFalse(CONNECTS.isEmpty());
        // Every CONNECT names the remote host on port 443. The loopback URL produced none.
        CONNECTS.forEach(line -> assertEquals("CONNECT 203.0.113.7:443 HTTP/1.1", line));
    }

    private static Command image(String id, String url, String sha) {
        Wire.Meta meta = new Wire.Meta(id, new Wire.Position(Wire.Anchor.TOP_LEFT, 10, 20, 0, Wire.Layer.BELOW_CHAT),
                new Wire.Animation(0, 0, 0, Wire.Easing.LINEAR), 0);
        // The image is declared 32x16, stretched, with its URL and expected hash.
        return new Command.Put("t7", new Wire.Image(meta, url, sha, 32, 16, Wire.ImageFit.STRETCH, 1, 0xFFFFFFFF));
    }
}
