package nn.nexora.hud.client.mixin;

import net.minecraft.class_332;
import net.minecraft.class_365;

import nn.nexora.hud.client.hud.HudVisibilityController;
import nn.nexora.hud.protocol.Wire;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_365.class)
public abstract class SpectatorHudMixin {
    @Inject(method = "method_1978", at = @At("HEAD"), cancellable = true)
    private void nxhud$hotbar(class_332 context, CallbackInfo callback) {
        // Bit 2 is the same visibility flag that hides the hotbar, applied here to the spectator
        // view.
        if (HudVisibilityController.INSTANCE.hidden(Wire.HUD_HOTBAR)) callback.cancel();
    }
}
