package nn.nexora.hud.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/** Fetches remote image bytes with a bounded size. */
public final class ImageDownloads {
    private static final Duration TIMEOUT = Duration.ofSeconds(20);

    private ImageDownloads() {
    }

    /**
     * One GET of uri. Any status but 200, an empty body or a body over maxBytes is an IOException.
     * Which hosts may be fetched is the caller's to decide.
     */
    public static byte[] download(HttpClient http, URI uri, int maxBytes, String userAgent)
            throws IOException, InterruptedException {
        // An HttpTimeoutException after TIMEOUT is an IOException, so it reaches callers like the
        // other failures.
        HttpRequest request = HttpRequest.newBuilder(uri).timeout(TIMEOUT).header("User-Agent", userAgent).GET().build();
        HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // The try block closes the body on every path, including a status other than 200.
        try (InputStream body = response.body()) {
            if (response.statusCode() != 200) throw new IOException("HTTP status " + response.statusCode());
            // Reads at most maxBytes; one extra read then separates a body of exactly maxBytes
            // from a longer one. With maxBytes 4, 4 bytes pass and 5 fail.
            byte[] bytes = body.readNBytes(maxBytes);
            if (body.read() != -1) throw new IOException("response is larger than " + maxBytes + " bytes");
            if (bytes.length == 0) throw new IOException("response is empty");
            return bytes;
        }
    }
}
