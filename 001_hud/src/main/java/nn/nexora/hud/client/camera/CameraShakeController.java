/*
 * Keeps up to 16 camera shake tracks keyed by namespace and id and sums their offsets. Each track
 * is a sine wave on its enabled axes, and its amplitude fades from full to zero over its duration.
 * offset() first drops finished tracks and then adds up x, y, z and roll from the rest, so
 * overlapping shakes combine. Starting a shake with an existing key restarts it and moves it to
 * the newest position.
 */
package nn.nexora.hud.client.camera;

import java.util.LinkedHashMap;
import java.util.Map;

import nn.nexora.hud.client.state.AnimatedElement;
import nn.nexora.hud.protocol.Wire;

public final class CameraShakeController {
  public static final CameraShakeController INSTANCE = new CameraShakeController();

  public record Offset(float x, float y, float z, float roll) { public static final Offset ZERO = new Offset(0,0,0,0); }
  /**
   * Keying on both parts lets the same id run separately in two namespaces.
   */
  private record Key(String namespace, String id) {}
  private record Track(Wire.CameraShake spec, long startedAt) {
    /**
     * Duration is in milliseconds and times are in nanoseconds; a zero duration counts as finished
     * from the start.
     */
    boolean finished(long now) { return now - startedAt >= spec.durationMillis() * 1_000_000L; }
    Offset value(long now) {
      long elapsed = Math.max(0, now - startedAt);
      float t = AnimatedElement.clamp(elapsed / (spec.durationMillis() * 1_000_000f));
      // The envelope is one minus the eased progress, so the shake is strongest at the start and
      // reaches zero at the end.
      float envelope = 1f - AnimatedElement.ease(spec.easing(), t);
      // Phase is elapsed seconds × frequency × 2π, for example 0.25 s at frequency 2 gives π.
      double phase = elapsed / 1_000_000_000.0 * spec.frequency() * Math.PI * 2.0;
      // The fixed phase offsets (0, 1.7, 3.1, 4.4 radians) keep the four axes from moving in
      // lockstep.
      return new Offset(sample(phase, 0.0, envelope, spec, Wire.SHAKE_X),
          sample(phase, 1.7, envelope, spec, Wire.SHAKE_Y),
          sample(phase, 3.1, envelope, spec, Wire.SHAKE_Z),
          sample(phase, 4.4, envelope, spec, Wire.SHAKE_ROLL));
    }
    // axis is a bit in spec.axes(): 1 = x, 2 = y, 4 = z, 8 = roll
    private static float sample(double phase, double offset, float envelope, Wire.CameraShake spec, int axis) {
      if ((spec.axes() & axis) == 0) return 0f;
      return (float)Math.sin(phase + offset) * spec.amplitude() * envelope;
    }
  }

  private final Map<Key, Track> tracks = new LinkedHashMap<>();
  private CameraShakeController() {}

  public void start(Wire.CameraShake shake, long now) { start("", shake, now); }
  public void start(String namespace, Wire.CameraShake shake, long now) {
    Key key = new Key(namespace == null ? "" : namespace, shake.id());
    // Remove then put moves a restarted key to the end; the loop below then evicts the oldest
    // entries until 16 remain.
    tracks.remove(key); tracks.put(key, new Track(shake, now));
    while (tracks.size() > 16) tracks.remove(tracks.keySet().iterator().next());
  }

  public void stop(String namespace, String id) {
    String owner = namespace == null ? "" : namespace;
    // "all" removes every shake owned by this namespace, while other ids remove only the exact
    // namespace and id pair.
    if ("all".equals(id)) tracks.keySet().removeIf(key -> key.namespace().equals(owner));
    else tracks.remove(new Key(owner, id));
  }

  public void stop(String id) {
    if ("all".equals(id)) reset(); else tracks.keySet().removeIf(key -> key.id().equals(id));
  }

  public void clear(String namespace) { String owner = namespace == null ? "" : namespace; tracks.keySet().removeIf(key -> key.namespace().equals(owner)); }
  public void reset() { tracks.clear(); }

  public Offset offset(long now) {
    float x = 0, y = 0, z = 0, r = 0;
    // Pruning here means finished tracks are dropped only when offsets are read.
    tracks.values().removeIf(track -> track.finished(now));
    for (Track track : tracks.values()) {
      Offset value = track.value(now); x += value.x(); y += value.y(); z += value.z(); r += value.roll();
    }
    return new Offset(x, y, z, r);
  }
}
