/*
 * Cancels the static method_70866 on class_11223, which takes a level number, whenever
 * HUD_EXPERIENCE is hidden. This matches the bar hooks, so the whole experience display hides
 * under one bit.
 */
package nn.nexora.hud.client.mixin;

import net.minecraft.class_11223;
import net.minecraft.class_327;
import net.minecraft.class_332;

import nn.nexora.hud.client.hud.HudVisibilityController;
import nn.nexora.hud.protocol.Wire;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_11223.class)
public interface ExperienceHudMixin {
    /**
     * The target is static, so the handler must be static as well. An interface allows that only
     * as a private static method.
     */
    @Inject(method = "method_70866", at = @At("HEAD"), cancellable = true)
    private static void nxhud$experienceLevel(class_332 graphics, class_327 font, int level, CallbackInfo callback) {
        if (HudVisibilityController.INSTANCE.hidden(Wire.HUD_EXPERIENCE)) {
            callback.cancel();
        }
    }
}
