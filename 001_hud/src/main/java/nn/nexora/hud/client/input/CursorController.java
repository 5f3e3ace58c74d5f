/*
 * Runs a cursor mode in which HUD elements can be clicked. initialize must run once first: it
 * keeps the HudState that receives clicks and registers the activation key binding. tick then runs
 * every client tick and decides whether the mode is on. It turns the mode on when the key toggles
 * it or when HudState asks for a menu. It turns the mode off when interaction becomes unavailable.
 * handleMousePress sends presses to HudState only while the mode is interactive. reset clears the
 * flag without touching the mouse.
 */
package nn.nexora.hud.client.input;

import java.util.Objects;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import nn.nexora.hud.client.state.HudState;

public final class CursorController {
    public static final CursorController INSTANCE = new CursorController();

    private HudState state;
    private class_304 activationKey;
    private boolean active;

    private CursorController() {}

    /**
     * A second call throws, so the key binding can never be registered twice.
     */
    public void initialize(HudState value) {
        if (state != null) {
            throw new IllegalStateException("cursor controller is already initialized");
        }
        state = Objects.requireNonNull(value, "state");
        class_304.class_11900 category = class_304.class_11900.method_74698(class_2960.method_60655("nxhud", "controls"));
        activationKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.nxhud.cursor_mode",
                class_3675.class_307.field_1668,
                346,
                category));
    }

    /**
     * Availability is checked before anything else. If interaction stops while the mode is on, the
     * mode is left at once, and a pending toggle or menu request does nothing that tick.
     */
    public void tick(class_310 minecraft, boolean interactionAvailable) {
        boolean toggle = activationKey != null && activationKey.method_1436();
        boolean available = interactionAvailable
                && minecraft.field_1724 != null
                && minecraft.field_1755 == null
                && minecraft.method_18506() == null
                && minecraft.method_1569();
        boolean menuRequested = state != null && state.menuActive();
        if (!available) {
            if (active) {
                deactivate(minecraft);
            }
            return;
        }
        // A menu request wins over the key only while the mode is off. If the toggle turns the
        // mode off while state.menuActive() is still true, the next tick turns it back on.
        if (menuRequested && !active) {
            activate(minecraft);
        } else if (toggle) {
            if (active) {
                deactivate(minecraft);
            } else {
                activate(minecraft);
            }
        } else if (active && minecraft.field_1729.method_1613()) {
            minecraft.field_1729.method_1610();
        }
    }

    /**
     * Only the flag and the key binding are cleared. No mouse call is made here, unlike
     * deactivate.
     */
    public void reset() {
        active = false;
        if (activationKey != null) {
            activationKey.method_23481(false);
        }
    }

    public boolean active() { return active; }

    /**
     * Being active is not enough to take clicks: field_1755 and method_18506() must also be null.
     */
    public boolean interactive(class_310 minecraft) {
        return active && minecraft.field_1755 == null && minecraft.method_18506() == null;
    }

    /**
     * Returns true only when the press was sent to HudState. A different window handle or a
     * non-interactive mode returns false, and the caller keeps handling the press.
     */
    public boolean handleMousePress(long window, int button) {
        class_310 minecraft = class_310.method_1551();
        if (!interactive(minecraft) || minecraft.method_22683().method_4490() != window) {
            return false;
        }
        // Both coordinates come from the mouse handler scaled against the current window, so click
        // positions are in the same space the state uses.
        state.click(
                minecraft.field_1729.method_68879(minecraft.method_22683()),
                minecraft.field_1729.method_68883(minecraft.method_22683()),
                button);
        return true;
    }

    private void activate(class_310 minecraft) {
        active = true;
        // method_23481(false) is applied to three option key bindings, the same call reset makes
        // on the activation key. method_2925 runs only when field_1761 exists.
        minecraft.field_1690.field_1886.method_23481(false);
        minecraft.field_1690.field_1904.method_23481(false);
        minecraft.field_1690.field_1871.method_23481(false);
        if (minecraft.field_1761 != null) {
            minecraft.field_1761.method_2925();
        }
        minecraft.field_1729.method_1610();
    }

    private void deactivate(class_310 minecraft) {
        active = false;
        // method_1612 is called only under the same client checks as availability. When
        // deactivation happens because a screen is open, only the flag changes.
        if (minecraft.field_1724 != null
                && minecraft.field_1755 == null
                && minecraft.method_18506() == null
                && minecraft.method_1569()) {
            minecraft.field_1729.method_1612();
        }
    }
}
