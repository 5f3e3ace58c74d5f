/*
 * Enforces key and slot restrictions and turns raw key and mouse input into DOWN, HOLD and UP
 * events for a replaceable sink. apply swaps in new blocked key and slot sets. key and mouse keep
 * track of held codes, so each physical press gives one DOWN and one UP. tick sends HOLD events
 * for keys held past the policy interval. enforcePinnedSlot pushes the player back to the pinned
 * slot.
 */
package nn.nexora.hud.client.input;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_310;

import nn.nexora.hud.protocol.Wire;

public final class KeyRestrictionController {
    public static final KeyRestrictionController INSTANCE = new KeyRestrictionController();

    private final Set<Integer> blockedKeys = new HashSet<>();
    private final Set<Integer> blockedSlots = new HashSet<>();
    private final Map<Integer, Pressed> pressed = new HashMap<>();
    /**
     * The default policy blocks nothing, has no pinned slot (-1) and uses a 250 ms hold interval.
     */
    private Wire.KeyRestrictions policy = new Wire.KeyRestrictions(List.of(), false, false, false, -1, List.of(), 250);
    private Consumer<KeyEvent> sink = ignored -> {};

    private KeyRestrictionController() {}

    public void apply(Wire.KeyRestrictions value) {
        policy = value;
        blockedKeys.clear();
        blockedKeys.addAll(value.blockedKeys());
        blockedSlots.clear();
        blockedSlots.addAll(value.blockedSlots());
        // Keys that have just become blocked are dropped from pressed without an UP event, so
        // their later release sends nothing.
        pressed.keySet().removeIf(blockedKeys::contains);
    }

    public void setSink(Consumer<KeyEvent> value) {
        // A null sink is replaced with a no-op, so the event paths never need a null check.
        sink = value == null ? ignored -> {} : value;
    }

    public void reset() {
        pressed.clear();
        apply(new Wire.KeyRestrictions(List.of(), false, false, false, -1, List.of(), 250));
    }

    public boolean blockedKey(int keyCode) { return blockedKeys.contains(keyCode); }
    public boolean blockInventory() { return policy.blockInventory(); }
    public boolean blockHotbarScroll() { return policy.blockHotbarScroll(); }
    public boolean blockHotbarKeys() { return policy.blockHotbarKeys(); }
    public boolean slotBlocked(int slot) { return blockedSlots.contains(slot); }
    public int pinnedSlot() { return policy.pinnedSlot(); }

    public boolean blockSlotAction(int slot) {
        // Valid slots are 0 to 8. Because && binds tighter than ||, a pin blocks every other slot.
        // With the pin at 2, slot 5 is blocked, and slot 2 is allowed unless it is in
        // blockedSlots.
        return slot < 0 || slot > 8 || slotBlocked(slot) || policy.pinnedSlot() >= 0 && policy.pinnedSlot() != slot;
    }

    public void key(int keyCode, int scanCode, int modifiers, boolean down, long now) {
        // Codes above Wire.MOUSE_MIDDLE_CODE are ignored, which keeps both keyboard codes and the
        // mapped mouse codes in one range.
        if (keyCode < 0 || keyCode > Wire.MOUSE_MIDDLE_CODE) return;
        if (down) {
            // putIfAbsent keeps the first press time. Repeated down events while the key is held
            // send no extra DOWN.
            Pressed old = pressed.putIfAbsent(keyCode, new Pressed(scanCode, modifiers, now, now));
            if (old == null) sink.accept(new KeyEvent(keyCode, scanCode, modifiers, Wire.PressAction.DOWN));
        } else {
            // A release with no recorded press is ignored. UP reuses the scan code and modifiers
            // captured at the press.
            Pressed old = pressed.remove(keyCode);
            if (old != null) sink.accept(new KeyEvent(keyCode, old.scanCode, old.modifiers, Wire.PressAction.UP));
        }
    }

    // Mouse buttons 0-2 are reported as key codes 510-512.
    public void mouse(int button, boolean down, long now) {
        if (button < 0 || button > 2) return;
        key(Wire.MOUSE_CODE_BASE + button, 0, 0, down, now);
    }

    public void tick(long now) {
        // 250 ms becomes 250,000,000 ns. A press at t sets lastHold to t, so the first HOLD can
        // come at t+250 ms. Setting lastHold to now means missed intervals are never sent as a
        // burst.
        long interval = policy.holdIntervalMillis() * 1_000_000L;
        for (var entry : pressed.entrySet()) {
            Pressed value = entry.getValue();
            if (now - value.lastHold < interval) continue;
            value.lastHold = now;
            sink.accept(new KeyEvent(entry.getKey(), value.scanCode, value.modifiers, Wire.PressAction.HOLD));
        }
    }

    public void enforcePinnedSlot() {
        int pinned = policy.pinnedSlot();
        if (pinned < 0) return;
        class_310 minecraft = class_310.method_1551();
        // method_61496 is called only when a player exists and method_67532 differs from the pin.
        // A pin of -1 returns early.
        if (minecraft.field_1724 != null && minecraft.field_1724.method_31548().method_67532() != pinned) {
            minecraft.field_1724.method_31548().method_61496(pinned);
        }
    }

    public record KeyEvent(int keyCode, int scanCode, int modifiers, Wire.PressAction action) {}

    /**
     * Holds one held code's capture values. lastHold is updated in place by tick.
     */
    private static final class Pressed {
        private final int scanCode;
        private final int modifiers;
        private final long started;
        private long lastHold;

        private Pressed(int scanCode, int modifiers, long started, long lastHold) {
            this.scanCode = scanCode;
            this.modifiers = modifiers;
            this.started = started;
            this.lastHold = lastHold;
        }
    }
}
