/*
 * Enforces the sprint block from InputController in two places on class_746: every method_5773
 * call first clears sprinting through method_5728(false), and method_48300 is made to return
 * false.
 */
package nn.nexora.hud.client.mixin;

import net.minecraft.class_746;

import nn.nexora.hud.client.input.InputController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_746.class)
public abstract class LocalPlayerMixin {
    @Inject(method = "method_5773", at = @At("HEAD"))
    private void nxhud$stopSprint(CallbackInfo callback) {
        if (InputController.INSTANCE.sprintBlocked()) ((class_746) (Object) this).method_5728(false);
    }

    @Inject(method = "method_48300", at = @At("HEAD"), cancellable = true)
    private void nxhud$blockSprint(CallbackInfoReturnable<Boolean> callback) {
        // Setting a return value in a cancellable injection also cancels, so the original body
        // never runs while sprint is blocked.
        if (InputController.INSTANCE.sprintBlocked()) callback.setReturnValue(false);
    }
}
