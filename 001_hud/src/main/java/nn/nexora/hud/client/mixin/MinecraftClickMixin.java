/*
 * Gates three client methods on CursorController and InputController. method_1536 returns false,
 * and method_1583 is cancelled, while the cursor is active or the action is not allowed.
 * method_1590 is cancelled while its attack argument is true and attacks are blocked. A unique
 * flag makes the stop call on field_1761 happen once per blocked run rather than on every call.
 */
package nn.nexora.hud.client.mixin;

import net.minecraft.class_310;

import nn.nexora.hud.client.input.CursorController;
import nn.nexora.hud.client.input.InputController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_310.class)
public abstract class MinecraftClickMixin {
    /**
     * Set on the first blocked call and cleared by any unblocked call or any call with attack
     * false, so the next blocked run triggers the stop again.
     */
    @Unique
    private boolean nxhud$attackStopped;

    @Inject(method = "method_1536", at = @At("HEAD"), cancellable = true)
    private void nxhud$limitAttack(CallbackInfoReturnable<Boolean> callback) {
        if (CursorController.INSTANCE.active() || !InputController.INSTANCE.allowAttack()) callback.setReturnValue(false);
    }

    @Inject(method = "method_1590", at = @At("HEAD"), cancellable = true)
    private void nxhud$blockContinuedAttack(boolean attack, CallbackInfo callback) {
        boolean blocked = InputController.INSTANCE.attackBlocked() || CursorController.INSTANCE.active();
        if (!attack || !blocked) {
            nxhud$attackStopped = false;
            return;
        }

        if (!nxhud$attackStopped) {
            class_310 client = (class_310) (Object) this;
            if (client.field_1761 != null) client.field_1761.method_2925();
            nxhud$attackStopped = true;
        }
        callback.cancel();
    }

    @Inject(method = "method_1583", at = @At("HEAD"), cancellable = true)
    private void nxhud$limitUse(CallbackInfo callback) {
        if (CursorController.INSTANCE.active() || !InputController.INSTANCE.allowUse()) callback.cancel();
    }
}
