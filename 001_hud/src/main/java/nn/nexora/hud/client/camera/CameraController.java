/*
 * Holds camera override tracks with at most one per namespace and turns the newest one into an
 * interpolated camera pose. set samples the pose the camera has at that moment, either from the
 * current track or from the player, and stores it as the start of the new track. pose() eases from
 * that start toward the target over the track's duration. The target is either absolute or offset
 * from the live player position. The stop and clear methods drop tracks by namespace, id or "all",
 * and whichever track was inserted last decides the pose and the input lock.
 */
package nn.nexora.hud.client.camera;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.class_746;

import nn.nexora.hud.client.state.AnimatedElement;
import nn.nexora.hud.protocol.Wire;

public final class CameraController {
  public static final CameraController INSTANCE = new CameraController();

  /**
   * from is the pose captured at set time, so a new track blends from wherever the camera was
   * instead of jumping.
   */
  private record Track(Wire.CameraControl value, long startedAt, Pose from) {}

  /**
   * Insertion order matters: currentTrack takes the last entry.
   */
  private final Map<String, Track> tracks = new LinkedHashMap<>();

  private CameraController() {}

  public void set(Wire.CameraControl control, long now) { set("", control, now); }

  public void set(String namespace, Wire.CameraControl control, long now) {
    namespace = namespace == null ? "" : namespace;
    // Sampling happens before the old track is removed, so replacing a running track starts from
    // its partly blended pose.
    Pose current = pose(now); if (current == null) current = sampleCurrent();
    // Removing before putting moves the namespace to the end, because a put on an existing key
    // keeps its old position in a LinkedHashMap.
    tracks.remove(namespace);
    tracks.put(namespace, new Track(control, now, current));
  }

  /**
   * "all" drops the namespace's track whatever its id; any other id only drops it when it matches
   * that track's id.
   */
  public void stop(String namespace, String id) {
    namespace = namespace == null ? "" : namespace;
    if ("all".equals(id)) tracks.remove(namespace);
    else {
      Track track = tracks.get(namespace);
      if (track != null && track.value().id().equals(id)) tracks.remove(namespace);
    }
  }

  /**
   * Unlike the namespaced overload, this matches the id in every namespace, and "all" clears every
   * track.
   */
  public void stop(String id) {
    if ("all".equals(id)) reset(); else tracks.entrySet().removeIf(entry -> entry.getValue().value().id().equals(id));
  }

  public void clear(String namespace) { tracks.remove(namespace == null ? "" : namespace); }
  public void reset() { tracks.clear(); }
  public boolean active() { return !tracks.isEmpty(); }
  public boolean inputLocked() { Track track = currentTrack(); return track != null && track.value().lockInput(); }

  /**
   * Returns null when there is no track, so callers can fall back to the normal camera.
   */
  public Pose pose(long now) {
    Track track = currentTrack();
    if (track == null) return null;
    Wire.CameraControl control = track.value();
    class_310 minecraft = class_310.method_1551();
    // While a world is loaded and its identifier differs from the track's dimension, no pose is
    // produced.
    if (minecraft != null && minecraft.field_1687 != null &&
        !control.dimension().equals(minecraft.field_1687.method_27983().method_29177().toString())) return null;
    // Elapsed nanoseconds over duration milliseconds × 1e6, for example 250 ms into a 500 ms track
    // gives 0.5; a zero duration jumps straight to 1 and skips the division.
    float progress = control.durationMillis() == 0 ? 1f
        : AnimatedElement.clamp((now - track.startedAt()) / (control.durationMillis() * 1_000_000f));
    float eased = AnimatedElement.ease(control.easing(), progress);
    class_746 player = minecraft == null ? null : minecraft.field_1724;
    double px = player == null ? 0 : player.method_23317();
    double py = player == null ? 0 : player.method_23318();
    double pz = player == null ? 0 : player.method_23321();
    // In FOLLOW_PLAYER mode x, y and z are offsets added to the player position on every call, so
    // the target moves with the player; otherwise they are absolute coordinates.
    Pose target = control.mode() == Wire.CameraMode.FOLLOW_PLAYER ? new Pose(px + control.x(), py + control.y(), pz + control.z(),
        control.yaw(), control.pitch(), control.roll()) : new Pose(control.x(), control.y(), control.z(), control.yaw(), control.pitch(), control.roll());
    return Pose.lerp(track.from(), target, eased);
  }

  // The most recently set track wins
  private Track currentTrack() {
    Track result = null;
    for (Track track : tracks.values()) result = track;
    return result;
  }

  public record Pose(double x, double y, double z, float yaw, float pitch, float roll) {
    public static final Pose ZERO = new Pose(0, 0, 0, 0, 0, 0);

    /**
     * Position, pitch and roll blend linearly, and only yaw goes through angle() to take the
     * shorter turn.
     */
    static Pose lerp(Pose from, Pose to, float amount) {
      return new Pose(from.x + (to.x - from.x) * amount, from.y + (to.y - from.y) * amount,
          from.z + (to.z - from.z) * amount, from.yaw + angle(to.yaw, from.yaw, amount),
          from.pitch + (to.pitch - from.pitch) * amount, from.roll + (to.roll - from.roll) * amount);
    }

    private static float angle(float to, float from, float amount) {
      // Example: from 350 to 10 gives a delta of -340, which is wrapped to +20, so at amount 0.5
      // the yaw becomes 360 rather than 180; the result is not normalized.
      float delta = (to - from) % 360f;
      if (delta > 180f) delta -= 360f; if (delta < -180f) delta += 360f;
      return delta * amount;
    }
  }

  /**
   * Uses the player's position and its two view angles as yaw and pitch with roll 0, or ZERO when
   * there is no player.
   */
  private static Pose sampleCurrent() {
    class_310 minecraft = class_310.method_1551();
    class_746 player = minecraft == null ? null : minecraft.field_1724;
    if (player == null) return Pose.ZERO;
    return new Pose(player.method_23317(), player.method_23318(), player.method_23321(),
        player.method_36454(), player.method_36455(), 0f);
  }
}
