/*
 * Cancels method_6043 at its head while InputController reports that jumping is blocked, but only
 * when the entity is a class_746. The instanceof check leaves every other entity that shares the
 * class_1309 code unaffected.
 */
package nn.nexora.hud.client.mixin;

import net.minecraft.class_1309;
import net.minecraft.class_746;

import nn.nexora.hud.client.input.InputController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1309.class)
public abstract class LivingEntityJumpMixin {
    @Inject(method = "method_6043", at = @At("HEAD"), cancellable = true)
    private void nxhud$blockJump(CallbackInfo callback) {
        if ((Object) this instanceof class_746 && InputController.INSTANCE.jumpBlocked()) {
            callback.cancel();
        }
    }
}
