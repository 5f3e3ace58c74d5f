/*
 * Replaces the result of method_52810 on return with what NxHudClient.skinFor gives for this
 * entry's id and the value already computed, so every caller of the method sees the substituted
 * value.
 */
package nn.nexora.hud.client.mixin;

import net.minecraft.class_640;
import net.minecraft.class_8685;

import nn.nexora.hud.client.NxHudClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_640.class)
public abstract class PlayerInfoSkinMixin {
    @Inject(method = "method_52810", at = @At("RETURN"), cancellable = true)
    private void nxhud$replaceSkin(CallbackInfoReturnable<class_8685> callback) {
        class_640 info = (class_640) (Object) this;
        callback.setReturnValue(NxHudClient.skinFor(info.method_2966().id(), callback.getReturnValue()));
    }
}
