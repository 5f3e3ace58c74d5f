/*
 * Gives a world highlight the same fade-in and fade-out lifecycle as a HUD element, with no
 * position or value interpolation, reusing easing and clamping from AnimatedElement. Timestamps
 * are nanoseconds and meta durations are milliseconds.
 */
package nn.nexora.hud.client.state;

import nn.nexora.hud.protocol.Wire;

public final class AnimatedHighlight {
    private final HudState.Key key;
    private Wire.WorldHighlight current;
    private long receivedAt;
    private long changedAt;
    private long removingAt = -1L;
    private float appearingFrom;
    private float removingFrom;

    AnimatedHighlight(HudState.Key key, Wire.WorldHighlight current, long now) {
        this.key = key;
        this.current = current;
        this.receivedAt = now;
        this.changedAt = now;
    }

    void update(Wire.WorldHighlight next, long now) {
        // Read before replacing current, so a highlight updated mid-fade resumes from the alpha
        // shown at that moment.
        appearingFrom = alpha(now);
        current = next;
        receivedAt = now;
        changedAt = now;
        removingAt = -1L;
    }

    void remove(long now) {
        // Only the first call counts, so repeated removes do not restart the exit.
        if (removingAt >= 0L) return;
        removingFrom = appearingAlpha(now);
        removingAt = now;
    }

    void expire(long now) {
        var ttl = current.ttlMillis();
        // A ttl of 0 disables expiry.
        if (ttl == 0 || removingAt >= 0L) return;
        if (now - receivedAt >= nanos(ttl)) {
            // The fade is dated from the ttl deadline, so a late check still ends at the same time
            // as a timely one.
            long deadline = receivedAt + nanos(ttl);
            removingFrom = appearingAlpha(deadline);
            removingAt = deadline;
        }
    }

    boolean finished(long now) {
        if (removingAt < 0L) return false;
        var duration = current.animation().exitMillis();
        return duration == 0 || now - removingAt >= nanos(duration);
    }

    public HudState.Key key() { return key; }

    public Wire.WorldHighlight current() { return current; }

    public boolean removing() { return removingAt >= 0L; }

    public long elapsedMillis(long now) {
        // Measured from the last update, so this clock restarts on every change.
        return Math.max(0L, (now - changedAt) / 1_000_000L);
    }

    public float alpha(long now) {
        if (removingAt >= 0L) {
            var duration = current.animation().exitMillis();
            if (duration == 0) return 0f;
            float progress = AnimatedElement.clamp((float) (now - removingAt) / nanos(duration));
            return AnimatedElement.clamp(removingFrom * (1f - AnimatedElement.ease(current.animation().easing(), progress)));
        }
        return appearingAlpha(now);
    }

    private float appearingAlpha(long now) {
        if (appearingFrom >= 1f) return 1f;
        var duration = current.animation().enterMillis();
        if (duration == 0) return 1f;
        float progress = AnimatedElement.clamp((float) (now - changedAt) / nanos(duration));
        return AnimatedElement.clamp(AnimatedElement.lerp(appearingFrom, 1f,
                AnimatedElement.ease(current.animation().easing(), progress)));
    }

    private static long nanos(long millis) { return millis * 1_000_000L; }
}
