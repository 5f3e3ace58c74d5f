package nn.nexora.hud.client.mixin;

import net.minecraft.class_310;
import net.minecraft.class_312;

import nn.nexora.hud.client.input.KeyRestrictionController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public abstract class HotbarMouseMixin {
    @Inject(method = "method_1598", at = @At("HEAD"), cancellable = true)
    private void nxhud$restrictHotbar(long window, double horizontal, double vertical, CallbackInfo callback) {
        KeyRestrictionController restrictions = KeyRestrictionController.INSTANCE;
        class_310 client = class_310.method_1551();
        // An open screen takes the scroll itself and no hotbar slot changes, so nothing is blocked.
        if (client.field_1755 != null) return;
        // A full scroll block cancels before the player is looked up, so it applies even with no
        // player present.
        if (restrictions.blockHotbarScroll()) {
            callback.cancel();
            return;
        }

        // Without a player there is no inventory to read, and a zero vertical delta changes no
        // slot.
        if (client.field_1724 == null || vertical == 0.0) return;

        int selected = client.field_1724.method_31548().method_67532();
        int direction = (int) Math.signum(vertical);
        // Scrolling up gives a positive vertical and moves the selection left, hence the
        // subtraction; floorMod wraps across the nine slots, e.g. slot 0 scrolled up gives
        // floorMod(0 - 1, 9) = 8.
        int target = Math.floorMod(selected - direction, 9);
        if (restrictions.blockSlotAction(target)) callback.cancel();
    }
}
