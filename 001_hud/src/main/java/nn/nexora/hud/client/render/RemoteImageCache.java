/*
 * Keeps a bounded cache of remote images and skins, keyed by SHA-256, and turns them into
 * registered textures for the HUD. Images arrive in one of two ways. Most are fetched over HTTPS
 * on a two-thread pool. Server skins, when server assets are enabled, arrive instead as ordered
 * chunks through chunk after tick has requested them. Both paths end in decode, which checks the
 * hash and size and posts install back through class_310.method_1551().execute; pool jobs never
 * change entry state directly. Each start or cancel bumps an entry's generation so that late
 * results from an older attempt are dropped. Preload keys pin entries against eviction, and a
 * pixel budget evicts unpinned ready images, least recently used first.
 */
package nn.nexora.hud.client.render;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import nn.nexora.hud.NxHudMod;
import nn.nexora.hud.client.net.ClientConnection;
import nn.nexora.hud.client.state.HudState;
import nn.nexora.hud.protocol.ImageDownloads;
import nn.nexora.hud.protocol.Message;
import nn.nexora.hud.protocol.Wire;

public final class RemoteImageCache implements AutoCloseable, HudState.ImageSink, ClientConnection.SkinAssets {
	/**
	 * At most 128 entries. makeEntryRoom evicts to stay under this, and request returns null when
	 * every entry is loading or pinned.
	 */
	private static final int MAX_ENTRIES = 128;
	private static final int MAX_PRELOADS = 128;
	/**
	 * 64 MiB cap on the length a server skin transfer declares; it is also the limit passed to the
	 * download.
	 */
	private static final int MAX_DOWNLOAD_BYTES = 64 * 1024 * 1024;
	private static final int MAX_DIMENSION = 8192;
	/**
	 * 8192 × 8192 = 67,108,864 pixels, so one maximal image can fill half of the 134,217,728-pixel
	 * (2^27) cache budget below.
	 */
	private static final long MAX_IMAGE_PIXELS = (long) MAX_DIMENSION * MAX_DIMENSION;
	private static final long MAX_CACHED_PIXELS = 134_217_728L;
	/**
	 * 40 seconds without a new chunk makes tick fail an in-flight server skin transfer.
	 */
	private static final long TRANSFER_TIMEOUT_NANOS = 40_000_000_000L;

	/**
	 * Access order is on, so iteration runs from the least to the most recently looked-up entry,
	 * and every get counts as a use. makeEntryRoom and evictReady rely on this order to remove the
	 * stalest candidate first.
	 */
	private final Map<String, Entry> entries = new LinkedHashMap<>(16, 0.75F, true);
	/**
	 * Maps a namespace/id preload key to the hash of the entry that key pins.
	 */
	private final Map<PreloadKey, String> preloads = new HashMap<>();
	private final ExecutorService downloads = Executors.newFixedThreadPool(2,
			Thread.ofPlatform().daemon().name("nxhud-image-", 0L).factory());
	private final HttpClient http = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(5))
			.followRedirects(HttpClient.Redirect.NEVER)
			.build();

	/**
	 * Sum of pixels over READY entries; install adds to it and release subtracts from it.
	 */
	private long cachedPixels;
	private boolean closed;
	private boolean serverAssets;
	/**
	 * Sends a hash to the server to ask for that skin's chunks; it does nothing until configure
	 * supplies a real consumer.
	 */
	private Consumer<String> requestAsset = ignored -> {};

	@Override
	public void configure(boolean enabled, Consumer<String> request) {
		this.serverAssets = enabled;
		this.requestAsset = request;
		// A new session invalidates in-flight server transfers. Bumping the generation drops any
		// queued decode result, and clearing failedAt stops the backoff from being counted from
		// this cancellation. serverSkin is cleared on every entry, so only later preloadSkin calls
		// mark entries as server skins again.
		for (Entry entry : entries.values()) {
			if (entry.serverSkin && entry.state == State.LOADING) {
				entry.generation++;
				fail(entry, "skin transfer session changed");
				entry.failedAt = 0L;
			}
			entry.serverSkin = false;
		}
	}

	@Override
	public void tick() {
		if (closed) return;
		long now = System.nanoTime();
		int active = 0;
		// First pass counts server transfers that are requested and still progressing, and fails
		// those that have been silent past the timeout. This lets the second pass keep at most
		// four in flight.
		for (Entry entry : entries.values()) {
			if (entry.state != State.LOADING || !entry.serverSkin || entry.requestedAt == 0L) continue;
			if (now - entry.lastProgress >= TRANSFER_TIMEOUT_NANOS) {
				fail(entry, "skin transfer timed out");
				continue;
			}
			active++;
		}
		// Second pass touches only pinned entries. It retries failed ones once their backoff has
		// passed and re-checks the textures of ready ones. It also sends requests for server skins
		// that start left waiting (requestedAt zero), while under the limit.
		for (Entry entry : entries.values()) {
			if (entry.pins == 0) continue;
			if (entry.state == State.FAILED && now - entry.failedAt >= entry.retryDelay()) start(entry);
			if (entry.state == State.READY) ensureTextures(entry);
			if (serverAssets && entry.serverSkin && entry.state == State.LOADING && entry.requestedAt == 0L
					&& active < 4) {
				// lastProgress starts at request time, so the timeout runs from here until the
				// first chunk arrives.
				entry.lastProgress = now;
				entry.requestedAt = now;
				requestAsset.accept(entry.sha256);
				active++;
			}
		}
	}

	@Override
	public void chunk(Message.SkinAssetChunk chunk) {
		// A chunk is ignored unless its entry is a pinned server skin with a request outstanding
		// and no decode already queued.
		Entry entry = entries.get(chunk.sha256());
		if (entry == null || !entry.serverSkin || entry.pins == 0 || entry.state != State.LOADING
				|| entry.requestedAt == 0L || entry.decoding) return;
		byte[] bytes = chunk.bytes();
		// The first chunk fixes the buffer size, and later chunks must repeat the same total and
		// continue exactly at received. Example: a total of 10000 in 4096-byte chunks arrives at
		// offsets 0, 4096 and 8192, and the last chunk carries 1808 bytes.
		if (entry.incoming == null) {
			if (chunk.offset() != 0) {
				fail(entry, "skin transfer did not start at offset zero");
				return;
			}
			if (chunk.totalBytes() < 0 || chunk.totalBytes() > MAX_DOWNLOAD_BYTES) {
				fail(entry, "skin transfer size is out of range");
				return;
			}
			entry.incoming = new byte[chunk.totalBytes()];
		}
		if (entry.incoming.length != chunk.totalBytes() || entry.received != chunk.offset()) {
			fail(entry, "skin transfer length or order mismatch");
			return;
		}
		if (bytes.length > entry.incoming.length - entry.received) {
			fail(entry, "skin transfer exceeds its declared length");
			return;
		}
		System.arraycopy(bytes, 0, entry.incoming, entry.received, bytes.length);
		entry.received += bytes.length;
		entry.lastProgress = System.nanoTime();
		// Until the buffer is full, only progress is recorded, which feeds the timeout in tick.
		if (entry.received != entry.incoming.length) return;
		byte[] complete = entry.incoming;
		entry.incoming = null;
		// decoding blocks further chunks. The captured generation lets install discard the result
		// if the transfer is cancelled in the meantime.
		entry.decoding = true;
		int decodeGeneration = entry.generation;
		try {
			downloads.execute(() -> decode(entry, complete, decodeGeneration));
		} catch (RejectedExecutionException ignored) {
			fail(entry, "image decoder is closed");
		}
	}

	@Override
	public void failed(String sha256, String reason) {
		Entry entry = entries.get(sha256);
		// A failure reported by the server applies only to a server skin that is still loading.
		if (entry != null && entry.serverSkin && entry.state == State.LOADING) fail(entry, reason);
	}

	@Override
	public ClientConnection.AssetStatus status(String namespace, String id) {
		String sha256 = preloads.get(new PreloadKey(namespace, id));
		Entry entry = sha256 == null ? null : entries.get(sha256);
		// A key that was never preloaded, and an entry evicted since its preload, both read as a
		// full cache.
		if (entry == null) return new ClientConnection.AssetStatus(false, "client image cache is full");
		// skinTexture also runs the one-time format check, or fails an entry whose textures are
		// gone. After it, a null result below can only mean the entry is still loading.
		if (skinTexture(namespace, id) != null) return new ClientConnection.AssetStatus(true, "");
		if (entry.state == State.FAILED) return new ClientConnection.AssetStatus(false, entry.failure);
		if (entry.state == State.READY && !entry.skinFormatValid) {
			return new ClientConnection.AssetStatus(false, "expected a static square PNG skin, 64..1024 pixels");
		}
		return null;
	}

	public Texture texture(Wire.Image image, long elementElapsedMillis) {
		if (closed) return null;
		long now = System.nanoTime();
		// The lookup also starts or retries the download, so calling this every frame is what
		// drives loading.
		Entry entry = request(image.url(), image.sha256(), now);
		if (entry == null) return null;
		if (entry.state != State.READY) return null;
		if (!ensureTextures(entry)) return null;
		// The animation clock is capped at the time since the image became ready, so the animation
		// begins at its first frame. Example: an element shown for 5000 ms whose image became
		// ready 1200 ms ago plays from 1200 ms.
		long readyElapsed = Math.max(0L, (now - entry.readyAt) / 1_000_000L);
		int frame = entry.frame(Math.min(Math.max(0L, elementElapsedMillis), readyElapsed));
		return new Texture(entry.frames.get(frame).identifier, entry.width, entry.height);
	}

	@Override
	public class_2960 skinTexture(String namespace, String id) {
		if (closed) return null;
		String sha256 = preloads.get(new PreloadKey(namespace, id));
		if (sha256 == null) return null;
		Entry entry = entries.get(sha256);
		if (entry == null || entry.state != State.READY) return null;
		if (!ensureTextures(entry)) return null;
		// The check runs once per install, because install resets skinFormatChecked. It needs one
		// frame, a square shape and a width that is a multiple of 64 from 64 to 1024. For example,
		// 128 × 128 passes, while 96 × 96 and 64 × 32 fail.
		if (!entry.skinFormatChecked) {
			entry.skinFormatChecked = true;
			entry.skinFormatValid = entry.frames.size() == 1 && entry.width >= 64 && entry.width <= 1024
					&& entry.width == entry.height && entry.width % 64 == 0;
			if (!entry.skinFormatValid) {
				NxHudMod.LOGGER.warn("Ignoring nxhud skin {}: expected a static square 64x64 skin or HD multiple",
						sha256.substring(0, 12));
			}
		}
		return entry.skinFormatValid ? entry.frames.getFirst().identifier : null;
	}

	@Override
	public void preloadSkin(String namespace, String id, Wire.ImageAsset image) {
		preload(namespace, id, image, serverAssets);
	}

	@Override
	public void preload(String namespace, String id, Wire.ImageAsset image) {
		preload(namespace, id, image, false);
	}

	private void preload(String namespace, String id, Wire.ImageAsset image, boolean serverSkin) {
		if (closed) return;
		PreloadKey key = new PreloadKey(namespace, id);
		String previous = preloads.get(key);
		long now = System.nanoTime();
		// The same hash under the same key is already pinned by this key, so the entry is only
		// refreshed, and possibly retried, without pinning it again.
		if (image.sha256().equals(previous)) {
			request(image.url(), image.sha256(), now, serverSkin);
			return;
		}
		// The preload limit blocks only new keys; it does not stop an existing key from being
		// repointed.
		if (previous == null && preloads.size() >= MAX_PRELOADS) {
			NxHudMod.LOGGER.warn("Could not preload nxhud image {}: preload limit reached",
					image.sha256().substring(0, 12));
			return;
		}
		Entry entry;
		try {
			entry = request(image.url(), image.sha256(), now, serverSkin);
		} catch (RejectedExecutionException ignored) {
			NxHudMod.LOGGER.warn("Could not preload nxhud image {}: download executor is closed",
					image.sha256().substring(0, 12));
			return;
		}
		if (entry == null) {
			NxHudMod.LOGGER.warn("Could not preload nxhud image {}: client image cache is full",
					image.sha256().substring(0, 12));
			// The key no longer stands for its old image, so status reports the cache as full.
			if (previous != null) release(namespace, id);
			return;
		}
		// Pin the new entry, repoint the key, then drop the pin on the previous hash, which can
		// cancel that hash's server transfer.
		entry.pins++;
		preloads.put(key, image.sha256());
		if (previous != null) unpin(previous);
	}

	@Override
	public void release(String namespace, String id) {
		// Unpinning the last pin of a loading server skin cancels its transfer.
		String sha256 = preloads.remove(new PreloadKey(namespace, id));
		if (sha256 != null) unpin(sha256);
	}

	@Override
	public void clear(String namespace) {
		// The iterator is used so that keys can be removed while walking; every key in the given
		// namespace is unpinned and dropped.
		Iterator<Map.Entry<PreloadKey, String>> entryIterator = preloads.entrySet().iterator();
		while (entryIterator.hasNext()) {
			Map.Entry<PreloadKey, String> entry = entryIterator.next();
			if (!entry.getKey().namespace.equals(namespace)) continue;
			unpin(entry.getValue());
			entryIterator.remove();
		}
	}

	@Override
	public void reset() {
		// Drops every pin held by preload keys. The entries stay cached but become evictable.
		for (String sha256 : preloads.values()) unpin(sha256);
		preloads.clear();
	}

	private Entry request(String uri, String sha256, long now) {
		return request(uri, sha256, now, false);
	}

	private Entry request(String uri, String sha256, long now, boolean serverSkin) {
		// A missing entry is created and started only if makeEntryRoom frees a slot; otherwise
		// this returns null. A failed entry past its backoff restarts with the new URL and server
		// flag. In every other case serverSkin can only be raised here, never cleared.
		Entry entry = entries.get(sha256);
		if (entry == null) {
			if (!makeEntryRoom()) return null;
			entry = new Entry(uri, sha256);
			entry.serverSkin = serverSkin;
			entries.put(sha256, entry);
			start(entry);
		} else if (entry.state == State.FAILED && now - entry.failedAt >= entry.retryDelay()) {
			entry.url = uri;
			entry.serverSkin = serverSkin;
			start(entry);
		} else if (serverSkin) {
			entry.serverSkin = true;
		}
		// lastUse is stamped on every lookup, including lookups of entries that are still loading.
		entry.lastUse = now;
		return entry;
	}

	private void unpin(String sha256) {
		Entry entry = entries.get(sha256);
		if (entry != null && entry.pins > 0) {
			entry.pins--;
			// Losing the last pin cancels a server transfer in progress, and the generation bump
			// discards any decode still pending.
			if (entry.pins == 0 && entry.serverSkin && entry.state == State.LOADING) {
				entry.generation++;
				fail(entry, "skin transfer was cancelled");
				entry.failedAt = 0L;
			}
		}
	}

	private void start(Entry entry) {
		// Resets all transfer state and bumps the generation, so that results from any earlier
		// attempt are ignored.
		entry.state = State.LOADING;
		entry.requestedAt = 0L;
		entry.incoming = null;
		entry.received = 0;
		entry.decoding = false;
		int generation = ++entry.generation;
		// With server assets enabled, server skins do not download here; they wait for tick to
		// send the request.
		if (entry.serverSkin && serverAssets) return;
		try {
			downloads.execute(() -> download(entry, generation));
		} catch (RejectedExecutionException ignored) {
			fail(entry, "image download queue is closed");
		}
	}

	private void download(Entry entry, int generation) {
		try {
			URI uri = URI.create(entry.url);
			// The URL must be HTTPS and its host must resolve only to public addresses before any
			// bytes are fetched.
			requirePublicAddress(uri);
			byte[] bytes = ImageDownloads.download(http, uri, MAX_DOWNLOAD_BYTES,
					"nxhud/remote-image-3.4.1");
			decode(entry, bytes, generation);
		} catch (InterruptedException exception) {
			// The interrupt flag is restored. close calls shutdownNow, which interrupts downloads
			// that are running.
			Thread.currentThread().interrupt();
			failLater(entry, "download interrupted", generation);
		} catch (IOException | RuntimeException exception) {
			failLater(entry, failureReason(exception), generation);
		}
	}

	private void decode(Entry entry, byte[] bytes, int generation) {
		DecodedImage decoded = null;
		try {
			// The expected digest comes from the cache key. A hash mismatch or malformed hex fails
			// the entry before any decoding starts.
			byte[] expected = HexFormat.of().parseHex(entry.sha256);
			byte[] actual = digest(bytes);
			if (!MessageDigest.isEqual(expected, actual)) throw new IOException("SHA-256 mismatch");
			if (GifDecoder.matches(bytes)) {
				decoded = GifDecoder.decode(bytes);
			} else {
				// Header dimensions are read through ImageIO and checked before
				// class_1011.method_49277 decodes the whole image. The decoded size is then
				// checked again.
				Dimensions dimensions = dimensions(bytes);
				validateDimensions(dimensions.width, dimensions.height);
				class_1011 image = class_1011.method_49277(bytes);
				try {
					validateDimensions(image.method_4307(), image.method_4323());
				} catch (IOException exception) {
					image.close();
					throw exception;
				}
				decoded = DecodedImage.single(image);
			}
			// decoded is cleared once it is handed to install, so the finally block closes only
			// images that never left this method.
			DecodedImage ready = decoded;
			decoded = null;
			class_310.method_1551().execute(() -> install(entry, ready, generation));
		} catch (IOException | NoSuchAlgorithmException | RuntimeException exception) {
			failLater(entry, failureReason(exception), generation);
		} finally {
			if (decoded != null) decoded.close();
		}
	}

	private void install(Entry entry, DecodedImage decoded, int generation) {
		// Drops results that arrive after close, after the entry was evicted or replaced, or after
		// it failed or restarted under a newer generation.
		if (closed || entries.get(entry.sha256) != entry || entry.state != State.LOADING
				|| entry.generation != generation) {
			decoded.close();
			return;
		}
		long pixels = decoded.pixels();
		// Evicts unpinned ready entries, least recently used first, until the new image fits.
		// Example: with 100,000,000 pixels cached and a 67,108,864-pixel image arriving, eviction
		// continues until at most 67,108,864 pixels remain cached.
		while (cachedPixels + pixels > MAX_CACHED_PIXELS && evictReady(entry)) { }
		if (cachedPixels + pixels > MAX_CACHED_PIXELS) {
			decoded.close();
			fail(entry, "client image cache is full");
			return;
		}

		List<Frame> uploaded = new ArrayList<>(decoded.frameCount());
		class_1043 current = null;
		try {
			for (int index = 0; index < decoded.frameCount(); index++) {
				// A single-frame image uses textures/remote/<hash>.png, and an animated one adds
				// /<index> for each frame.
				String path = "textures/remote/" + entry.sha256
						+ (decoded.frameCount() == 1 ? "" : "/" + index) + ".png";
				class_2960 id = class_2960.method_60655("nxhud", path);
				int frame = index;
				current = new class_1043(
						() -> "nxhud remote image " + entry.sha256.substring(0, 12) + " frame " + frame,
						decoded.frame(index));
				decoded.transferred(index);
				class_310.method_1551().method_1531().method_4616(id, current);
				uploaded.add(new Frame(id, current));
				// current is cleared once the texture is registered and recorded. The catch
				// therefore closes only a texture that was created but never registered, and
				// registered ones are removed by identifier.
				current = null;
			}
			// The entry becomes READY and its pixels join the budget only after every frame has
			// been registered.
			entry.frames = List.copyOf(uploaded);
			entry.width = decoded.width();
			entry.height = decoded.height();
			entry.frameEnds = decoded.frameEnds();
			entry.durationMillis = decoded.durationMillis();
			entry.plays = decoded.plays();
			entry.pixels = pixels;
			entry.readyAt = System.nanoTime();
			entry.state = State.READY;
			entry.failures = 0;
			entry.requestedAt = 0L;
			entry.skinFormatChecked = false;
			cachedPixels += pixels;
		} catch (RuntimeException exception) {
			if (current != null) current.close();
			for (Frame frame : uploaded) class_310.method_1551().method_1531().method_4615(frame.identifier);
			fail(entry, "texture upload failed: " + failureReason(exception));
		} finally {
			decoded.close();
		}
	}

	private void failLater(Entry entry, String reason, int generation) {
		class_310 minecraft = class_310.method_1551();
		// The failure is applied only if the cache is open and the entry is still the cached one
		// for its hash, with no newer attempt since.
		minecraft.execute(() -> {
			if (!closed && entries.get(entry.sha256) == entry && entry.generation == generation) {
				fail(entry, reason);
			}
		});
	}

	private void fail(Entry entry, String reason) {
		// A ready entry's textures and pixels are released first, so the budget stays correct.
		if (entry.state == State.READY) release(entry);
		entry.state = State.FAILED;
		entry.failedAt = System.nanoTime();
		entry.incoming = null;
		entry.requestedAt = 0L;
		entry.failures++;
		// Control characters are replaced and the reason is capped at 240 characters, because
		// status passes this text on.
		entry.failure = reason.replaceAll("[\\p{Cntrl}]", " ");
		if (entry.failure.length() > 240) entry.failure = entry.failure.substring(0, 240);
		NxHudMod.LOGGER.warn("Could not load nxhud image {}: {}", entry.sha256.substring(0, 12), reason);
	}

	private boolean ensureTextures(Entry entry) {
		try {
			class_1060 manager = class_310.method_1551().method_1531();
			for (Frame frame : entry.frames) {
				// A frame whose texture returns null from method_4525 or method_71659 counts as
				// released. Failing the entry lets the retry backoff re-download it.
				if (frame.texture.method_4525() == null || frame.texture.method_71659() == null) {
					fail(entry, "texture was released; retrying upload");
					return false;
				}
				// If the identifier now maps to a different texture, the entry's own texture is
				// registered again.
				if (manager.method_4619(frame.identifier) != frame.texture) {
					manager.method_4616(frame.identifier, frame.texture);
				}
			}
			return true;
		} catch (RuntimeException exception) {
			fail(entry, "texture is not ready: " + failureReason(exception));
			return false;
		}
	}

	private static String failureReason(Throwable exception) {
		// Example: an IOException with message "SHA-256 mismatch" becomes "IOException: SHA-256
		// mismatch".
		String message = exception.getMessage();
		return exception.getClass().getSimpleName() + (message == null ? "" : ": " + message);
	}

	private boolean makeEntryRoom() {
		while (entries.size() >= MAX_ENTRIES) {
			Iterator<Map.Entry<String, Entry>> iterator = entries.entrySet().iterator();
			boolean removed = false;
			while (iterator.hasNext()) {
				Entry candidate = iterator.next().getValue();
				// Loading and pinned entries are never evicted. Each pass of the outer loop
				// removes the first eligible entry in access order, freeing one slot.
				if (candidate.state == State.LOADING || candidate.pins > 0) continue;
				iterator.remove();
				release(candidate);
				removed = true;
				break;
			}
			if (!removed) return false;
		}
		return true;
	}

	private boolean evictReady(Entry except) {
		// Removes the least recently used ready, unpinned entry other than the one being
		// installed. It returns false when no such entry is left, which ends the loop in install.
		Iterator<Map.Entry<String, Entry>> iterator = entries.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry candidate = iterator.next().getValue();
			if (candidate == except || candidate.state != State.READY || candidate.pins > 0) continue;
			iterator.remove();
			release(candidate);
			return true;
		}
		return false;
	}

	private void release(Entry entry) {
		// Only ready entries hold textures. They are unregistered by identifier, and the entry is
		// left FAILED with no frames.
		if (entry.state != State.READY) return;
		cachedPixels -= entry.pixels;
		for (Frame frame : entry.frames) class_310.method_1551().method_1531().method_4615(frame.identifier);
		entry.frames = List.of();
		entry.state = State.FAILED;
	}

	@Override
	public void close() {
		if (closed) return;
		// Once closed is set, later install and failLater calls drop their results, so nothing is
		// registered after the cache is cleared.
		closed = true;
		downloads.shutdownNow();
		reset();
		for (Entry entry : entries.values()) release(entry);
		entries.clear();
		cachedPixels = 0L;
	}

	private static byte[] readLimited(InputStream stream) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[16 * 1024];
		int total = 0;
		int read;
		while ((read = stream.read(buffer)) >= 0) {
			if (read == 0) {
				int single = stream.read();
				if (single < 0) break;
				if (total++ >= MAX_DOWNLOAD_BYTES) throw new IOException("response is too large");
				output.write(single);
				continue;
			}
			total += read;
			if (total > MAX_DOWNLOAD_BYTES) throw new IOException("response is too large");
			output.write(buffer, 0, read);
		}
		if (total == 0) throw new IOException("empty image response");
		return output.toByteArray();
	}

	private static byte[] digest(byte[] bytes) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("SHA-256").digest(bytes);
	}

	private static Dimensions dimensions(byte[] bytes) throws IOException {
		// The size comes from the first image of the first ImageIO reader that accepts the bytes;
		// the full pixel data is not decoded.
		try (ImageInputStream stream = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
			Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
			if (!readers.hasNext()) throw new IOException("unsupported image format");
			ImageReader reader = readers.next();
			try {
				reader.setInput(stream, true, true);
				return new Dimensions(reader.getWidth(0), reader.getHeight(0));
			} finally {
				reader.dispose();
			}
		}
	}

	private static void validateDimensions(int width, int height) throws IOException {
		// Example: 8192 × 8192 passes, while 8193 × 1 or 0 × 10 throws.
		long pixels = (long) width * height;
		if (width <= 0 || height <= 0 || width > MAX_DIMENSION || height > MAX_DIMENSION || pixels > MAX_IMAGE_PIXELS) {
			throw new IOException("image dimensions exceed client limits");
		}
	}

	private static void requirePublicAddress(URI uri) throws IOException {
		// Rejects non-HTTPS URLs, hosts named localhost or ending in .local, and hosts where
		// isPublic refuses any resolved address. A single private address among many is enough to
		// fail.
		if (!"https".equalsIgnoreCase(uri.getScheme())) throw new IOException("image URL must use HTTPS");
		String host = uri.getHost();
		if (host == null || host.equalsIgnoreCase("localhost") || host.endsWith(".local")) {
			throw new IOException("non-public image host");
		}
		InetAddress[] addresses = InetAddress.getAllByName(host);
		if (addresses.length == 0) throw new IOException("image host did not resolve");
		for (InetAddress address : addresses) {
			if (!isPublic(address)) throw new IOException("image host resolved to a non-public address");
		}
	}

	private static boolean isPublic(InetAddress address) {
		if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
				|| address.isSiteLocalAddress() || address.isMulticastAddress()) {
			return false;
		}
		byte[] bytes = address.getAddress();
		if (address instanceof Inet4Address) {
			int first = bytes[0] & 0xFF;
			int second = bytes[1] & 0xFF;
			if (first == 0 || first >= 224) return false;
			if (first == 100 && second >= 64 && second <= 127) return false;
			return first != 198 || (second != 18 && second != 19);
		}
		return !(address instanceof Inet6Address) || (bytes[0] & 0xFE) != 0xFC;
	}

	/**
	 * Returned by texture: the identifier of the frame to draw now, plus the image size.
	 */
	public record Texture(class_2960 identifier, int width, int height) { }

	private record Frame(class_2960 identifier, class_1043 texture) { }
	private record Dimensions(int width, int height) { }
	private record PreloadKey(String namespace, String id) { }
	private enum State { LOADING, READY, FAILED }

	/**
	 * One cached image per hash, holding its lifecycle state, registered frames and animation
	 * timing, pin count, retry bookkeeping and the chunk buffer for a server transfer.
	 */
	private static final class Entry {
		String url;
		final String sha256;
		State state = State.LOADING;
		List<Frame> frames = List.of();
		int[] frameEnds = new int[0];
		int durationMillis;
		int plays = 1;
		int width;
		int height;
		long pixels;
		long readyAt;
		long lastUse;
		long failedAt;
		int pins;
		boolean skinFormatChecked;
		boolean skinFormatValid;
		boolean serverSkin;
		boolean decoding;
		int generation;
		int failures;
		/**
		 * Zero means no server request is outstanding; tick uses this to decide whether to send
		 * one.
		 */
		long requestedAt;
		long lastProgress;
		byte[] incoming;
		int received;
		String failure = "image is not ready";

		long retryDelay() {
			// The backoff doubles with each failure and is capped at 30 s. Zero failures wait 1 s,
			// one failure 2 s, three failures 8 s, and five or more 30 s.
			return Math.min(30L, 1L << Math.min(failures, 5)) * 1_000_000_000L;
		}

		Entry(String url, String sha256) {
			this.url = url;
			this.sha256 = sha256;
		}

		/**
		 * Returns the frame index for the elapsed milliseconds. After plays full loops it holds
		 * the last frame; plays 0 loops forever. Otherwise it binary-searches frameEnds for the
		 * first end beyond the position within the loop. Example: with frameEnds {100, 200, 300}
		 * and a duration of 300, elapsed 450 becomes 150 and gives frame 1; with plays 2, elapsed
		 * 600 gives frame 2.
		 */
		int frame(long elapsed) {
			if (frames.size() <= 1 || durationMillis <= 0) return 0;
			if (plays != 0 && elapsed >= (long) durationMillis * plays) return frames.size() - 1;
			int position = (int) (elapsed % durationMillis);
			int low = 0;
			int high = frameEnds.length - 1;
			while (low < high) {
				int middle = (low + high) >>> 1;
				if (position < frameEnds[middle]) high = middle;
				else low = middle + 1;
			}
			return low;
		}
	}
}
