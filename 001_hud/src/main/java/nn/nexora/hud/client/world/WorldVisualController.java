/*
 * Holds one fog and sky visual per namespace and blends the most recently applied one against the
 * game's own fog for rendering. apply and reset(namespace, now) snapshot what is currently shown
 * as the starting Sample, then re-insert the namespace's Track at the end of an insertion-ordered
 * map, where latest() finds it. sample stores the vanilla fog color it is given, and sampleOverlay
 * reuses that stored color. A reset track has a null value, fades to vanilla, and is dropped from
 * the map by sampling once its transition has elapsed.
 */
package nn.nexora.hud.client.world;

import java.util.LinkedHashMap;
import java.util.Map;

import nn.nexora.hud.client.state.AnimatedElement;
import nn.nexora.hud.protocol.Wire;

public final class WorldVisualController {
    public static final WorldVisualController INSTANCE = new WorldVisualController();
    private static final int RESET_TRANSITION_MILLIS = 500;
    /**
     * Insertion order matters: the last entry is the track that gets rendered, and other
     * namespaces' tracks wait behind it.
     */
    private final Map<String, Track> tracks = new LinkedHashMap<>();
    /**
     * Starts as opaque black and returns to it on reset(), so fades computed before any sample
     * call blend against black.
     */
    private int lastVanillaFogColor = 0xFF000000;

    private WorldVisualController() {
    }

    public void apply(String namespace, Wire.WorldVisual value, long now) {
        var key = namespace == null ? "" : namespace;
        var previous = latest();
        // A null dimension skips the dimension check, so the blend starts from the latest track's
        // current look even when that track belongs to another namespace.
        var from = previous == null ? null : sampleTrack(previous, now, lastVanillaFogColor, null);
        // Re-inserting moves the namespace to the end, making it the latest track.
        tracks.remove(key);
        tracks.put(key, new Track(value, now, from, value.transitionMillis(), value.easing()));
    }

    public void reset(String namespace, long now) {
        var key = namespace == null ? "" : namespace;
        var previous = tracks.get(key);
        // A namespace with no track has nothing to fade out, so the visual on screen stays.
        if (previous == null) return;
        // The fade starts from this namespace's own track, which need not be the latest one.
        var from = sampleTrack(previous, now, lastVanillaFogColor, null);
        tracks.remove(key);
        // A null value marks a fade-out to vanilla rather than a new visual.
        tracks.put(key, new Track(null, now, from, RESET_TRANSITION_MILLIS,
                Wire.Easing.EASE_IN_OUT_CUBIC));
    }

    public void clear(String namespace) {
        tracks.remove(namespace == null ? "" : namespace);
    }

    public void reset() {
        tracks.clear();
        lastVanillaFogColor = 0xFF000000;
    }

    public boolean active() {
        return !tracks.isEmpty();
    }

    public Sample sample(long now, String dimension, int vanillaFogColor) {
        lastVanillaFogColor = vanillaFogColor;
        return sampleWithVanilla(now, dimension, vanillaFogColor);
    }

    public Sample sampleOverlay(long now, String dimension) {
        return sampleWithVanilla(now, dimension, lastVanillaFogColor);
    }

    private Sample sampleWithVanilla(long now, String dimension, int vanillaFogColor) {
        var track = latest();
        if (track == null) {
            return Sample.vanilla(vanillaFogColor);
        }
        // A visual for another dimension shows vanilla at once, with no blend.
        if (track.value != null && dimension != null && !track.value.dimension().equals(dimension)) {
            return Sample.vanilla(vanillaFogColor);
        }
        var result = sampleTrack(track, now, vanillaFogColor, dimension);
        // Durations are in milliseconds and now is scaled as nanoseconds, so a 500 ms reset is
        // removed once 500,000,000 has passed. Removal matches by identity, so a track that
        // replaced this one in the meantime stays.
        if (track.value == null && now - track.startedAt >= track.transitionMillis * 1_000_000L) {
            tracks.entrySet().removeIf(entry -> entry.getValue() == track);
        }
        return result;
    }

    /**
     * A linear scan, since the map offers no direct access to its last entry.
     */
    private Track latest() {
        Track latest = null;
        for (var value : tracks.values()) {
            latest = value;
        }
        return latest;
    }

    private static Sample sampleTrack(Track track, long now, int vanillaFogColor, String dimension) {
        if (track == null) {
            return Sample.vanilla(vanillaFogColor);
        }
        var value = track.value;
        if (value != null && dimension != null && !value.dimension().equals(dimension)) {
            return Sample.vanilla(vanillaFogColor);
        }
        // With a 500 ms transition and 250,000,000 elapsed, the raw ratio is 0.5 before clamping
        // and easing. A zero duration jumps straight to the target.
        var progress = track.transitionMillis == 0 ? 1f
                : AnimatedElement.clamp((now - track.startedAt) / (track.transitionMillis * 1_000_000f));
        progress = AnimatedElement.ease(track.easing, progress);
        // A fog color with zero alpha means keep the vanilla fog color.
        var fogColor = value == null || (value.fogColor() >>> 24) == 0 ? vanillaFogColor : value.fogColor();
        var target = value == null ? Sample.vanilla(vanillaFogColor)
                : new Sample(fogColor, value.fogDensity(), value.fogStart(), value.skyTint(), value.colorFilter(), true);
        // A null start comes from apply when no track existed, so the first visual fades in from
        // vanilla.
        var from = track.from == null ? Sample.vanilla(vanillaFogColor) : track.from;
        return Sample.lerp(from, target, progress);
    }

    private record Track(Wire.WorldVisual value, long startedAt, Sample from, int transitionMillis, Wire.Easing easing) {
    }

    public record Sample(int fogColor, float fogDensity, float fogStart, int skyTint, int colorFilter, boolean active) {
        public static Sample vanilla(int fogColor) {
            return new Sample(fogColor, 0f, 0f, 0, 0, false);
        }

        /**
         * active stays true until the blend is almost complete, so a fade-out to vanilla is still
         * rendered while it runs.
         */
        static Sample lerp(Sample from, Sample to, float amount) {
            return new Sample(
                    lerpColor(from.fogColor, to.fogColor, amount),
                    AnimatedElement.lerp(from.fogDensity, to.fogDensity, amount),
                    AnimatedElement.lerp(from.fogStart, to.fogStart, amount),
                    lerpColor(from.skyTint, to.skyTint, amount),
                    lerpColor(from.colorFilter, to.colorFilter, amount),
                    from.active || to.active || amount < 0.999f);
        }

        private static int lerpColor(int from, int to, float amount) {
            // Each ARGB channel is unpacked with a shift and mask, interpolated, rounded and
            // repacked.
            var alpha = Math.round(AnimatedElement.lerp(from >>> 24 & 0xFF, to >>> 24 & 0xFF, amount));
            var red = Math.round(AnimatedElement.lerp(from >>> 16 & 0xFF, to >>> 16 & 0xFF, amount));
            var green = Math.round(AnimatedElement.lerp(from >>> 8 & 0xFF, to >>> 8 & 0xFF, amount));
            var blue = Math.round(AnimatedElement.lerp(from & 0xFF, to & 0xFF, amount));
            return alpha << 24 | red << 16 | green << 8 | blue;
        }
    }
}
