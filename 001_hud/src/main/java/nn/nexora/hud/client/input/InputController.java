/*
 * Enforces the received input policy. The block flags are read straight from the current
 * InputPolicy. Attack and use clicks are rate-limited by separate sliding one-second windows of
 * timestamps taken from an injectable nanosecond clock. Tests can pass their own clock to the
 * package-private constructor.
 */
package nn.nexora.hud.client.input;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.function.LongSupplier;

import nn.nexora.hud.protocol.Wire;

public final class InputController {
    public static final InputController INSTANCE = new InputController(System::nanoTime);

    private static final long WINDOW_NANOS = 1_000_000_000L;
    private final ArrayDeque<Long> attacks = new ArrayDeque<>();
    private final ArrayDeque<Long> uses = new ArrayDeque<>();
    private final LongSupplier clock;
    private Wire.InputPolicy policy = new Wire.InputPolicy(0, 0, false, false, false, false, false);

    InputController(LongSupplier clock) { this.clock = Objects.requireNonNull(clock, "clock"); }

    /**
     * History is cleared only for settings that changed. Changing attackCps or blockAttack empties
     * the attack window, and changing useCps empties the use window. An identical policy keeps
     * both windows.
     */
    public void apply(Wire.InputPolicy value) {
        if (policy.attackCps() != value.attackCps() || policy.blockAttack() != value.blockAttack()) attacks.clear();
        if (policy.useCps() != value.useCps()) uses.clear();
        policy = value;
    }

    /**
     * The explicit clears cover the case where the policy is already the default, because then
     * apply would not clear anything.
     */
    public void reset() {
        apply(new Wire.InputPolicy(0, 0, false, false, false, false, false));
        attacks.clear();
        uses.clear();
    }

    /**
     * blockAttack is checked first, so a blocked attack never adds a timestamp to the window.
     */
    public boolean allowAttack() { return !policy.blockAttack() && allow(attacks, policy.attackCps(), clock.getAsLong()); }
    public boolean allowUse() { return allow(uses, policy.useCps(), clock.getAsLong()); }
    public boolean movementBlocked() { return policy.blockMovement(); }
    public boolean sprintBlocked() { return policy.blockSprint(); }
    public boolean jumpBlocked() { return policy.blockJump(); }
    public boolean attackBlocked() { return policy.blockAttack(); }
    public boolean cameraBlocked() { return policy.blockCamera(); }
    public boolean cameraXBlocked() { return policy.blockCameraX(); }
    public boolean cameraYBlocked() { return policy.blockCameraY(); }

    // Sliding one-second window; a limit of 0 means unlimited.
    private static boolean allow(ArrayDeque<Long> clicks, int limit, long now) {
        if (limit == 0) return true;
        while (!clicks.isEmpty() && now - clicks.peekFirst() >= WINDOW_NANOS) clicks.removeFirst();
        // With a limit of 3 and clicks at 0 s, 0.2 s and 0.5 s, a click at 0.9 s is refused and
        // not recorded. At 1.0 s the entry from 0 s is dropped and the click is allowed.
        if (clicks.size() >= limit) return false;
        clicks.addLast(now);
        return true;
    }
}
