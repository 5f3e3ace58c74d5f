/*
 * Handles mouse button events before the handler runs. A press that CursorController consumes is
 * cancelled outright. For the game window, presses and releases are recorded in
 * KeyRestrictionController, and the click is then cancelled if its mouse code is blocked.
 */
package nn.nexora.hud.client.mixin;

import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_312;

import nn.nexora.hud.client.input.CursorController;
import nn.nexora.hud.client.input.KeyRestrictionController;
import nn.nexora.hud.protocol.Wire;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public abstract class MouseHandlerMixin {
    @Inject(method = "method_1601", at = @At("HEAD"), cancellable = true)
    private void nxhud$handleCursorClick(long window, class_11910 button, int action, CallbackInfo callback) {
        if (action == 1 && CursorController.INSTANCE.handleMousePress(window, button.comp_4801())) {
            callback.cancel();
            return;
        }

        // Events from any other window skip both the recording and the block check, while the
        // cursor check above runs whatever the window.
        if (window != class_310.method_1551().method_22683().method_4490()) return;

        if (action == 1 || action == 0) {
            KeyRestrictionController.INSTANCE.mouse(button.comp_4801(), action == 1, System.nanoTime());
        }
        // Blocked keys may hold the mouse codes 510-512, so a blocked button's click is cancelled.
        if (KeyRestrictionController.INSTANCE.blockedKey(Wire.MOUSE_CODE_BASE + button.comp_4801())) callback.cancel();
    }
}
