/*
 * Runs at the head of the key handler for every key event. It first records the event in
 * KeyRestrictionController, then cancels it when the key itself is blocked, when it matches the
 * inventory binding while inventory is blocked, or when it matches a hotbar binding whose slot is
 * blocked. The first rule that matches cancels and returns, so the later checks never run for that
 * event.
 */
package nn.nexora.hud.client.mixin;

import net.minecraft.class_11908;
import net.minecraft.class_309;
import net.minecraft.class_310;

import nn.nexora.hud.client.input.KeyRestrictionController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_309.class)
public abstract class KeyboardHandlerMixin {
    @Inject(method = "method_1466", at = @At("HEAD"), cancellable = true)
    private void nxhud$keyPress(long window, int action, class_11908 event, CallbackInfo callback) {
        KeyRestrictionController restrictions = KeyRestrictionController.INSTANCE;
        // Any nonzero action counts as pressed, not only 1, so every non-release action is
        // recorded as a press.
        boolean pressed = action != 0;
        // The key is recorded before any block check, so even a cancelled event is still seen by
        // the controller.
        restrictions.key(event.comp_4795(), event.comp_4796(), event.comp_4797(), pressed, System.nanoTime());
        if (restrictions.blockedKey(event.comp_4795())) {
            callback.cancel();
            return;
        }

        class_310 client = class_310.method_1551();
        if (client.field_1690.field_1822.method_1417(event) && restrictions.blockInventory()) {
            callback.cancel();
            return;
        }

        // Hotbar key index equals slot index, so each binding is checked against its own slot;
        // blockHotbarKeys blocks every hotbar key, as HotbarMouseMixin's scroll block does.
        for (int slot = 0; slot < client.field_1690.field_1852.length; slot++) {
            if (client.field_1690.field_1852[slot].method_1417(event)
                    && (restrictions.blockHotbarKeys() || restrictions.blockSlotAction(slot))) {
                callback.cancel();
                return;
            }
        }
    }
}
