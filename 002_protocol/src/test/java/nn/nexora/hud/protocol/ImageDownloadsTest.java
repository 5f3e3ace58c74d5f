/*
 * Starts a local HTTP server that answers by path and checks ImageDownloads.download against it. A
 * 10-byte body with status 200 comes back whole and the request carries the given User-Agent. A
 * 404, an 11-byte body over the 10-byte limit, and an empty body each throw an IOException whose
 * message names the cause.
 */
package nn.nexora.hud.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;

class ImageDownloadsTest {
    @Test
    void downloadsOnlyAWholeBoundedBodyWithStatus200() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reports back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicReference<String> agent = new AtomicReference<>();
        server.createContext("/", exchange -> {
            agent.set(exchange.getRequestHeaders().getFirst("User-Agent"));
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/large") ? new byte[11] : path.equals("/empty") ? new byte[0] : new byte[10];
            // A length of -1 tells HttpServer there is no body, so /empty answers 200 with
            // nothing. /missing still sends its 10 bytes, but with status 404.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            HttpClient http = HttpClient.newBuilder().proxy(HttpClient.Builder.NO_PROXY).build();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertArrayEquals(new byte[10], ImageDownloads.download(http, URI.create(base + "/ok"), 10, "test/1"));
            assertEquals("test/1", agent.get());
            for (String[] failure : new String[][] {{"/missing", "404"}, {"/large", "larger"}, {"/empty", "empty"}}) {
                IOException exception = assertThrows(IOException.class,
                        () -> ImageDownloads.download(http, URI.create(base + failure[0]), 10, "test/1"));
                assertTrue(exception.getMessage().contains(failure[1]), exception.getMessage());
            }
        } finally {
            server.stop(0);
        }
    }
}
