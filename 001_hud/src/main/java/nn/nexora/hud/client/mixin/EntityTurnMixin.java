/*
 * Zeroes the horizontal or vertical turn amount passed to method_5872 for class_746 instances.
 * This happens when CameraController locks input, when InputController blocks that axis, or while
 * cursor mode is active.
 */
package nn.nexora.hud.client.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_746;

import nn.nexora.hud.client.camera.CameraController;
import nn.nexora.hud.client.input.CursorController;
import nn.nexora.hud.client.input.InputController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(class_1297.class)
public abstract class EntityTurnMixin {
    @ModifyVariable(method = "method_5872", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private double nxhud$filterCameraX(double horizontal) {
        // The mixin targets every class_1297, so every other entity type gets its value back
        // unchanged.
        if (!((Object) this instanceof class_746)) return horizontal;
        return CameraController.INSTANCE.inputLocked()
                || InputController.INSTANCE.cameraXBlocked()
                || CursorController.INSTANCE.active()
                ? 0.0
                : horizontal;
    }

    /**
     * ordinal 1 selects the second double argument. Each axis is filtered on its own, so blocking
     * X leaves Y free.
     */
    @ModifyVariable(method = "method_5872", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private double nxhud$filterCameraY(double vertical) {
        if (!((Object) this instanceof class_746)) return vertical;
        return CameraController.INSTANCE.inputLocked()
                || InputController.INSTANCE.cameraYBlocked()
                || CursorController.INSTANCE.active()
                ? 0.0
                : vertical;
    }
}
