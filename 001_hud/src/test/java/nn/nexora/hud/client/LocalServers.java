/*
 * Runs loopback HTTP(S) servers and a CONNECT proxy, and gives the tests helpers to build PNGs,
 * hash them and wait for results. Both server factories end in serve, which adds one root handler
 * and starts the server. https first loads its TLS keys from the file and password named by the
 * trust-store system properties. connectProxy accepts sockets on a daemon thread and hands each
 * one to tunnel on its own thread. The request and CONNECT lists are shared with the caller and
 * are written from server threads, so callers pass concurrent lists.
 */
package nn.nexora.hud.client;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The remote hosts of the image and media tests, on loopback: HTTP(S) servers that answer from a
 * map of paths and note each request line, and a CONNECT proxy that tunnels every request to the
 * local HTTPS server, never to the host it names. The HTTPS server uses the key store the build
 * made for 203.0.113.7, which the test JVM trusts (001_hud/pom.xml).
 */
final class LocalServers {
    private LocalServers() { }

    static HttpServer https(Map<String, byte[]> bodies, List<String> requests) throws Exception {
        // The trust-store file and password are also loaded as the PKCS12 key store, so the file
        // must hold the server's private key as well as its certificate. If the property is unset,
        // toCharArray throws NullPointerException.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore")))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given, because the server just has to present its certificate. The
        // null trust managers and random source leave the JDK defaults.
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which callers read back through getAddress. A
        // backlog of 0 uses the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return serve(server, bodies, requests);
    }

    /**
     * The caller chooses the port, so a server can be bound where a proxy setting already points.
     * Passing 0 picks a free port.
     */
    static HttpServer http(int port, Map<String, byte[]> bodies, List<String> requests) throws IOException {
        return serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0), bodies, requests);
    }

    private static HttpServer serve(HttpServer server, Map<String, byte[]> bodies, List<String> requests) {
        // One context at the root catches every path. The request line is recorded before the
        // lookup, so misses are noted too. The recorded URI keeps any query string, but the body
        // is looked up by path alone: /img/ok.png?x=1 is recorded with its query and still gets
        // the /img/ok.png body.
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            // A length of -1 tells the server that no body follows, which is how a 404 is sent. A
            // 200 declares the exact byte count before the bytes are written.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The server is started before it is returned, so the caller can read the bound port and
        // send requests at once.
        server.start();
        return server;
    }

    /** Notes each CONNECT line, answers 200 and joins the client to the local port. */
    static ServerSocket connectProxy(int targetPort, List<String> connects) throws IOException {
        // Listens on a free loopback port with a backlog of 50. Closing the returned socket is how
        // the caller stops the proxy.
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Daemon threads do not keep the JVM alive. Once the listener is closed, accept throws,
        // and that ends the loop. Each client gets its own thread, so one long tunnel does not
        // hold up later connections.
        Thread.ofPlatform().daemon().start(() -> {
            while (true) {
                try {
                    Socket client = listener.accept();
                    Thread.ofPlatform().daemon().start(() -> tunnel(client, targetPort, connects));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        return listener;
    }

    private static void tunnel(Socket client, int targetPort, List<String> connects) {
        // Try-with-resources closes both sockets on every exit, including when the connect to the
        // target port fails.
        try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), targetPort)) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            // Reads one byte at a time until the blank line that ends the request head, so none of
            // the TLS bytes that follow are consumed here. The loop also stops at end of stream.
            for (int next; !head.toString().endsWith("\r\n\r\n") && (next = in.read()) >= 0; ) head.append((char) next);
            // Only the first line is kept, for example "CONNECT host:443 HTTP/1.1". An empty head
            // records an empty string.
            connects.add(head.toString().lines().findFirst().orElse(""));
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // Target-to-client copying runs on its own thread while this thread copies
            // client-to-target, so both directions flow at once.
            Thread back = Thread.ofPlatform().daemon().start(() -> {
                try {
                    target.getInputStream().transferTo(client.getOutputStream());
                } catch (IOException ignored) {
                }
            });
            in.transferTo(target.getOutputStream());
            // When the client stops sending, half-closing tells the target. The join then gives
            // the reply direction up to five seconds to drain before the sockets close.
            target.shutdownOutput();
            back.join(5_000);
        } catch (IOException | InterruptedException ignored) {
        }
    }

    /** A PNG of one colour. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        // Every pixel is opaque because alpha is forced to 0xFF whatever the top byte of rgb
        // holds; for example, rgb 0x123456 becomes pixel 0xFF123456.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, 0xFF000000 | rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String sha256(byte[] bytes) throws Exception {
        // Returns 64 lower-case hex characters, two for each of the 32 digest bytes.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** Repeats the step until its result is done, for at most five seconds. */
    static <T> T poll(Supplier<T> step, Predicate<T> done) throws InterruptedException {
        T result = null;
        // The deadline uses the monotonic nanoTime, and the 20 ms sleep comes after each failed
        // check. If the deadline passes before the first call, step never runs and the failure
        // message reports null.
        for (long end = System.nanoTime() + 5_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
            result = step.get();
            if (done.test(result)) return result;
        }
        // fail always throws, so its generic return value is never produced; it only satisfies the
        // return type.
        return fail("not done within 5 s; last result: " + result);
    }
}
