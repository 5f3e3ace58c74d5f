/*
 * Cancels individual class_329 HUD draw methods at their start whenever their bit in
 * HudVisibilityController's mask is set, so each element can be hidden on its own. The status
 * block hook on method_1760 cancels only when all four of its bits are hidden. Otherwise the block
 * runs, and the separate hearts, armor, food and air hooks each decide for themselves. The mask is
 * read on every call, so a newly applied HudVisibility takes effect on the next draw.
 */
package nn.nexora.hud.client.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import nn.nexora.hud.client.hud.HudVisibilityController;
import nn.nexora.hud.protocol.Wire;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class GuiVisibilityMixin {
    @Inject(method = "method_1736", at = @At("HEAD"), cancellable = true)
    private void nxhud$crosshair(class_332 graphics, class_9779 delta, CallbackInfo callback) {
        // HUD_CROSSHAIR alone decides whether the crosshair draw runs.
        if (HudVisibilityController.INSTANCE.hidden(Wire.HUD_CROSSHAIR)) callback.cancel();
    }

    @Inject(method = "method_1759", at = @At("HEAD"), cancellable = true)
    private void nxhud$hotbar(class_332 graphics, class_9779 delta, CallbackInfo callback) {
        // Hiding the hotbar cancels only method_1759. The status block is governed by its own
        // bits.
        if (HudVisibilityController.INSTANCE.hidden(Wire.HUD_HOTBAR)) callback.cancel();
    }

    // The whole status block is skipped only when health, armor, food and air are all hidden.
    @Inject(method = "method_1760", at = @At("HEAD"), cancellable = true)
    private void nxhud$health(class_332 graphics, CallbackInfo callback) {
        if (hidden(Wire.HUD_HEALTH)
                && hidden(Wire.HUD_ARMOR)
                && hidden(Wire.HUD_FOOD)
                && hidden(Wire.HUD_AIR)) callback.cancel();
    }

    @Inject(method = "method_37298", at = @At("HEAD"), cancellable = true)
    private void nxhud$hearts(
            class_332 graphics,
            class_1657 player,
            int left,
            int top,
            int rowHeight,
            int maxHearts,
            float health,
            int lastHealth,
            int displayHealth,
            int absorption,
            boolean blinking,
            CallbackInfo callback) {
        // Even when the status block runs, hearts are skipped while HUD_HEALTH is set, so armor,
        // food and air can still show.
        if (hidden(Wire.HUD_HEALTH)) callback.cancel();
    }

    /**
     * method_58478 is static, so this handler is static too and reads the singleton directly.
     */
    @Inject(method = "method_58478", at = @At("HEAD"), cancellable = true)
    private static void nxhud$armor(class_332 graphics, class_1657 player, int x, int y, int maxHearts, int rows, CallbackInfo callback) {
        if (HudVisibilityController.INSTANCE.hidden(Wire.HUD_ARMOR)) callback.cancel();
    }

    @Inject(method = "method_58477", at = @At("HEAD"), cancellable = true)
    private void nxhud$food(class_332 graphics, class_1657 player, int x, int y, CallbackInfo callback) {
        if (HudVisibilityController.INSTANCE.hidden(Wire.HUD_FOOD)) callback.cancel();
    }

    @Inject(method = "method_65022", at = @At("HEAD"), cancellable = true)
    private void nxhud$air(class_332 graphics, class_1657 player, int x, int y, int air, CallbackInfo callback) {
        if (HudVisibilityController.INSTANCE.hidden(Wire.HUD_AIR)) callback.cancel();
    }

    @Inject(method = "method_1741", at = @At("HEAD"), cancellable = true)
    private void nxhud$vehicle(class_332 graphics, CallbackInfo callback) {
        // HUD_VEHICLE gates method_1741 regardless of the status block bits.
        if (HudVisibilityController.INSTANCE.hidden(Wire.HUD_VEHICLE)) callback.cancel();
    }

    @Inject(method = "method_55802", at = @At("HEAD"), cancellable = true)
    private void nxhud$chat(class_332 graphics, class_9779 delta, CallbackInfo callback) {
        // Chat, boss bar and player list hooks each check a single bit, with the same
        // cancel-at-start pattern.
        if (HudVisibilityController.INSTANCE.hidden(Wire.HUD_CHAT)) callback.cancel();
    }

    @Inject(method = "method_70837", at = @At("HEAD"), cancellable = true)
    private void nxhud$boss(class_332 graphics, class_9779 delta, CallbackInfo callback) {
        if (HudVisibilityController.INSTANCE.hidden(Wire.HUD_BOSS_BARS)) callback.cancel();
    }

    @Inject(method = "method_55804", at = @At("HEAD"), cancellable = true)
    private void nxhud$tab(class_332 graphics, class_9779 delta, CallbackInfo callback) {
        if (HudVisibilityController.INSTANCE.hidden(Wire.HUD_PLAYER_LIST)) callback.cancel();
    }

    @Inject(method = "method_1735", at = @At("HEAD"), cancellable = true)
    private void nxhud$vignette(class_332 graphics, class_1297 entity, CallbackInfo callback) {
        // The entity argument is not used. Only the HUD_VIGNETTE bit decides.
        if (HudVisibilityController.INSTANCE.hidden(Wire.HUD_VIGNETTE)) callback.cancel();
    }

    /**
     * Shortens the calls in the status block and hearts hooks. It reads the same singleton mask as
     * the direct calls.
     */
    private static boolean hidden(int bit) { return HudVisibilityController.INSTANCE.hidden(bit); }
}
