/*
 * Cancels both experience bar draw methods of class_11224 at their start whenever the
 * HUD_EXPERIENCE bit is set.
 */
package nn.nexora.hud.client.mixin;

import net.minecraft.class_11224;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import nn.nexora.hud.client.hud.HudVisibilityController;
import nn.nexora.hud.protocol.Wire;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_11224.class)
public abstract class ExperienceBarRendererMixin {
    @Inject(method = "method_70865", at = @At("HEAD"), cancellable = true)
    private void nxhud$experienceBackground(class_332 graphics, class_9779 delta, CallbackInfo callback) {
        // The background hook and the bar hook check the same bit, so one never draws without the
        // other.
        if (HudVisibilityController.INSTANCE.hidden(Wire.HUD_EXPERIENCE)) callback.cancel();
    }

    @Inject(method = "method_70868", at = @At("HEAD"), cancellable = true)
    private void nxhud$experience(class_332 graphics, class_9779 delta, CallbackInfo callback) {
        if (HudVisibilityController.INSTANCE.hidden(Wire.HUD_EXPERIENCE)) callback.cancel();
    }
}
