/*
 * Tracks one HUD element from the wire and turns nanosecond timestamps supplied by the caller into
 * animation values: fade-in and fade-out alpha, eased movement between positions, and interpolated
 * bar, progress and number values. Durations in the element's meta are milliseconds and are
 * converted with nanos before being compared with time differences. update swaps in a new element
 * and, when the class is unchanged, freezes what is currently on screen as previous so animations
 * continue from the visible state. remove or expire start the exit fade, and finished reports when
 * the exit duration has passed.
 */
package nn.nexora.hud.client.state;

import java.util.ArrayList;

import nn.nexora.hud.protocol.Wire;

public final class AnimatedElement {
    private final HudState.Key key;
    private Wire.Element previous;
    private Wire.Element current;
    private long previousReceivedAt;
    private long receivedAt;
    private long changedAt;
    private long imageStartedAt;
    /**
     * Negative means not removing; any non-negative value is the time the exit fade started.
     */
    private long removingAt = -1L;
    /**
     * Starts at 0 so a new element fades in from transparent; update overwrites it with the alpha
     * visible at that moment.
     */
    private float appearingFrom;
    private float removingFrom;

    AnimatedElement(HudState.Key key, Wire.Element current, long now) {
        this.key = key;
        this.current = current;
        this.receivedAt = now;
        this.changedAt = now;
        this.imageStartedAt = now;
    }

    void update(Wire.Element next, long now) {
        // Read before any field changes, because alpha depends on current, changedAt and
        // removingAt; e.g. halfway through a linear exit from 1, the new fade-in starts at 0.5
        // instead of jumping.
        var visibleAlpha = alpha(now);
        // An unchanged image hash keeps imageStartedAt, so imageElapsedMillis keeps counting
        // across updates.
        var sameImage = current instanceof Wire.Image oldImage
                && next instanceof Wire.Image newImage
                && oldImage.sha256().equals(newImage.sha256());
        // previous is kept only for the same class, because the snapshot and the interpolating
        // readers use type-specific fields; a type change shows the new element with no movement.
        if (current.getClass() == next.getClass()) {
            // Must run before current is reassigned, since the snapshot reads the old element's
            // position and values.
            previous = visualSnapshot(now);
            previousReceivedAt = now;
        } else {
            previous = null;
            previousReceivedAt = 0L;
        }
        current = next;
        if (!sameImage) imageStartedAt = now;
        receivedAt = now;
        changedAt = now;
        // A new update cancels any exit that was in progress.
        removingAt = -1L;
        appearingFrom = visibleAlpha;
    }

    void remove(long now) {
        // Only the first call counts, so repeated removes do not restart the fade.
        if (removingAt < 0L) {
            removingFrom = appearingAlpha(now);
            removingAt = now;
        }
    }

    void expire(long now) {
        var ttl = current.meta().ttlMillis();
        // A ttl of zero or less never expires. The exit is dated from the deadline rather than
        // now; e.g. a ttl of 1000 ms checked at 1200 ms starts the fade already 200 ms in.
        if (ttl > 0 && removingAt < 0L && now - receivedAt >= nanos(ttl)) {
            long deadline = receivedAt + nanos(ttl);
            removingFrom = appearingAlpha(deadline);
            removingAt = deadline;
        }
    }

    boolean finished(long now) {
        if (removingAt < 0L) return false;
        var duration = current.meta().animation().exitMillis();
        // With an exit duration of 0 the element is finished as soon as removal starts.
        return duration == 0 || now - removingAt >= nanos(duration);
    }

    public HudState.Key key() { return key; }

    public Wire.Element current() { return current; }

    public Wire.Element previous() { return previous; }

    public boolean removing() { return removingAt >= 0L; }

    public float alpha(long now) {
        if (removingAt >= 0L) {
            var duration = current.meta().animation().exitMillis();
            if (duration == 0) return 0f;
            // E.g. removingFrom 0.8 with a 200 ms linear exit gives 0.4 after 100 ms and 0 at the
            // end.
            var progress = clamp((float) (now - removingAt) / nanos(duration));
            return clamp(removingFrom * (1f - ease(current.meta().animation(), progress)));
        }
        return appearingAlpha(now);
    }

    private float appearingAlpha(long now) {
        // If the element was already fully visible when updated, it stays at 1 instead of fading
        // in again.
        if (appearingFrom >= 1f) return 1f;
        var duration = current.meta().animation().enterMillis();
        if (duration == 0) return 1f;
        var progress = clamp((float) (now - changedAt) / nanos(duration));
        return clamp(lerp(appearingFrom, 1f, ease(current.meta().animation(), progress)));
    }

    /**
     * Returns the eased 0..1 ratio from previousPosition to the current position; it is 1 with no
     * previous, so nothing moves.
     */
    public float movement(long now) {
        var duration = current.meta().animation().moveMillis();
        if (previous == null || duration == 0) return 1f;
        return ease(current.meta().animation(), clamp((float) (now - changedAt) / nanos(duration)));
    }

    public Wire.Position previousPosition() {
        // Falls back to the current position so blending the two yields no motion.
        return previous == null ? current.meta().position() : previous.meta().position();
    }

    /**
     * Returns 0 when the element holds no boss bars or the index is out of range. The target is
     * the current bar's live value, and the start is the previous bar at the same index, or 0 for
     * a VALUE bar without one. A timed bar without one starts at its own value, so it does not
     * slide.
     */
    public float bossProgress(int index, long now) {
        if (!(current instanceof Wire.BossBars bossBars) || index >= bossBars.bars().size()) return 0f;
        var bar = bossBars.bars().get(index);
        var to = raw(bar, receivedAt, now);
        var from = 0f;
        if (previous instanceof Wire.BossBars oldBossBars && index < oldBossBars.bars().size()) {
            from = raw(oldBossBars.bars().get(index), previousReceivedAt, now);
        } else if (bar.mode() != Wire.ProgressMode.VALUE) {
            from = to;
        }
        // movement is 1 with no previous element, so a brand-new VALUE bar uses initialMove to
        // grow from 0.
        if (previous == null && bar.mode() == Wire.ProgressMode.VALUE) {
            return lerp(0f, to, initialMove(now));
        }
        return lerp(from, to, movement(now));
    }

    public float progress(long now) {
        if (!(current instanceof Wire.ProgressBar bar)) return 0f;
        // With no previous bar the fill grows from 0 over the move duration.
        var from = previous instanceof Wire.ProgressBar oldBar ? oldBar.progress() : 0f;
        return lerp(from, bar.progress(), previous == null ? initialMove(now) : movement(now));
    }

    public double number(long now) {
        if (!(current instanceof Wire.NumberText number)) return 0D;
        if (previous instanceof Wire.NumberText oldNumber) {
            // Only animates between two number elements; otherwise the new value is shown at once.
            return lerp(oldNumber.value(), number.value(), movement(now));
        }
        return number.value();
    }

    public long imageElapsedMillis(long now) {
        return Math.max(0L, (now - imageStartedAt) / 1_000_000L);
    }

    /**
     * Same as movement but ignores previous, so first appearances can still animate.
     */
    private float initialMove(long now) {
        var duration = current.meta().animation().moveMillis();
        return duration == 0 ? 1f : ease(current.meta().animation(), clamp((float) (now - changedAt) / nanos(duration)));
    }

    // Freezes the element as currently shown so the next update animates from it.
    private Wire.Element visualSnapshot(long now) {
        var oldPosition = previousPosition();
        var newPosition = current.meta().position();
        var ratio = movement(now);
        // Coordinates are blended only under the same anchor; with a different anchor the snapshot
        // takes the new position directly.
        var position = oldPosition.anchor() == newPosition.anchor()
                ? new Wire.Position(
                        newPosition.anchor(),
                        lerp(oldPosition.x(), newPosition.x(), ratio),
                        lerp(oldPosition.y(), newPosition.y(), ratio),
                        newPosition.z(),
                        newPosition.layer())
                : newPosition;
        var old = current.meta();
        var meta = new Wire.Meta(old.id(), position, old.animation(), old.ttlMillis());
        return switch (current) {
            case Wire.Text value -> new Wire.Text(meta, value.text(), value.color(), value.scale(), value.shadow(), value.align());
            case Wire.NumberText value -> new Wire.NumberText(meta, value.template(), number(now), value.minimumFractionDigits(),
                    value.maximumFractionDigits(), value.color(), value.scale(), value.shadow(), value.align());
            case Wire.Button value -> new Wire.Button(meta, value.label(), value.tooltip(), value.width(), value.height(),
                    value.color(), value.hoverColor(), value.disabledColor(), value.textColor(), value.enabled(), value.revision());
            case Wire.Panel value -> new Wire.Panel(meta, value.width(), value.height(), value.color(), value.borderColor(),
                    value.borderWidth());
            case Wire.Head value -> new Wire.Head(meta, value.playerId(), value.size(), value.showHat(), value.borderColor(),
                    value.borderWidth());
            case Wire.BossBars value -> {
                var bars = new ArrayList<Wire.Bar>(value.bars().size());
                for (var index = 0; index < value.bars().size(); index++) {
                    var bar = value.bars().get(index);
                    // Each bar is frozen as a VALUE bar holding its currently shown progress, so
                    // the next update slides from what is on screen instead of restarting a
                    // countdown.
                    bars.add(new Wire.Bar(bar.title(), Wire.ProgressMode.VALUE, bossProgress(index, now), 0,
                            bar.fillColor(), bar.backgroundColor(), bar.textColor()));
                }
                yield new Wire.BossBars(meta, value.width(), value.barHeight(), value.gap(), bars, value.buttons(), value.revision());
            }
            case Wire.ProgressBar value -> new Wire.ProgressBar(meta, value.width(), value.height(), progress(now),
                    value.fillColor(), value.backgroundColor(), value.borderColor(), value.borderWidth(), value.fill());
            case Wire.Image value -> new Wire.Image(meta, value.url(), value.sha256(), value.width(), value.height(),
                    value.fit(), value.opacity(), value.tint());
            case Wire.Item value -> new Wire.Item(meta, value.itemId(), value.count(), value.componentsJson(), value.size(),
                    value.rotationX(), value.rotationY(), value.rotationZ(), value.tint());
            case Wire.Block value -> new Wire.Block(meta, value.blockId(), value.stateJson(), value.size(),
                    value.rotationX(), value.rotationY(), value.rotationZ(), value.tint());
        };
    }

    private static float raw(Wire.Bar bar, long startedAt, long now) {
        return switch (bar.mode()) {
            case VALUE -> bar.progress();
            // E.g. progress 1, duration 10000 ms, 2500 ms elapsed gives 0.75; COUNTUP adds the
            // same fraction instead.
            case COUNTDOWN -> clamp(bar.progress() - (float) (now - startedAt) / nanos(bar.durationMillis()));
            case COUNTUP -> clamp(bar.progress() + (float) (now - startedAt) / nanos(bar.durationMillis()));
        };
    }

    static float ease(Wire.Animation animation, float value) {
        return ease(animation.easing(), value);
    }

    public static float ease(Wire.Easing easing, float value) {
        // Input is clamped, so every easing sees a value in 0..1.
        value = clamp(value);
        return switch (easing) {
            case LINEAR -> value;
            case EASE_OUT_CUBIC -> 1f - (float) Math.pow(1f - value, 3D);
            case EASE_IN_OUT_CUBIC -> value < 0.5f
                    ? 4f * value * value * value
                    : 1f - (float) Math.pow(-2f * value + 2f, 3D) / 2f;
            case EASE_OUT_BACK -> {
                float overshoot = value - 1f;
                // This curve rises above 1 before settling, e.g. about 1.05 at 0.8; alpha clamps
                // it, while movement does not, so positions can overshoot.
                yield 1f + 2.70158f * overshoot * overshoot * overshoot + 1.70158f * overshoot * overshoot;
            }
            case EASE_IN_CUBIC -> value * value * value;
            case EASE_IN_OUT_SINE -> -((float) (Math.cos(Math.PI * value) - 1D)) / 2f;
            // Special-cased so the curve ends exactly at 1.
            case EASE_OUT_EXPO -> value == 1f ? 1f : 1f - (float) Math.pow(2D, -10f * value);
            case EASE_OUT_BOUNCE -> bounce(value);
        };
    }

    /**
     * Four parabola pieces that each meet the x axis at a breakpoint, rising to exactly 1 at value
     * 1; value 0 gives 0.
     */
    private static float bounce(float value) {
        float factor = 7.5625f;
        float base = 2.75f;
        if (value < 1f / base) {
            return factor * value * value;
        }
        if (value < 2f / base) {
            value -= 1.5f / base;
            return factor * value * value + 0.75f;
        }
        if (value < 2.5f / base) {
            value -= 2.25f / base;
            return factor * value * value + 0.9375f;
        }
        value -= 2.625f / base;
        return factor * value * value + 0.984375f;
    }

    static long nanos(long millis) { return millis * 1_000_000L; }

    public static float clamp(float value) { return Math.max(0f, Math.min(1f, value)); }

    public static float lerp(float from, float to, float ratio) { return from + (to - from) * ratio; }

    public static double lerp(double from, double to, float ratio) {
        // Mixed signs use the weighted form to avoid overflow from (to - from).
        var value = Math.signum(from) == Math.signum(to)
                ? from + (to - from) * ratio
                : from * (1f - ratio) + to * ratio;
        // If the result is infinite or NaN, it snaps to from for the first half of the ratio and
        // to to afterwards.
        return Double.isFinite(value) ? value : ratio < 0.5f ? from : to;
    }
}
