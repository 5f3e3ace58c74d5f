/*
 * Runs after the input tick has filled field_54155 and rebuilds that record with frozen controls
 * forced to false, as InputController reports. The first four components follow the movement flag,
 * the fifth follows the jump flag and the seventh the sprint flag, while the sixth is copied
 * unchanged.
 */
package nn.nexora.hud.client.mixin;

import net.minecraft.class_10185;
import net.minecraft.class_241;
import net.minecraft.class_743;
import net.minecraft.class_744;

import nn.nexora.hud.client.input.InputController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_743.class)
public abstract class KeyboardInputMixin extends class_744 {
    @Inject(method = "method_3129", at = @At("TAIL"))
    private void nxhud$filterControls(CallbackInfo callback) {
        InputController input = InputController.INSTANCE;
        boolean freezeMovement = input.movementBlocked();
        boolean freezeSprint = input.sprintBlocked();
        boolean freezeJump = input.jumpBlocked();
        // With no flag set, the record is left as computed and no new one is built.
        if (!freezeMovement && !freezeSprint && !freezeJump) return;

        class_10185 current = this.field_54155;
        this.field_54155 = new class_10185(
                !freezeMovement && current.comp_3159(),
                !freezeMovement && current.comp_3160(),
                !freezeMovement && current.comp_3161(),
                !freezeMovement && current.comp_3162(),
                !freezeJump && current.comp_3163(),
                current.comp_3164(),
                !freezeSprint && current.comp_3165()
        );
        // Injecting at TAIL means field_55868 already holds its computed value, so it is reset to
        // class_241.field_1340 here when movement is frozen.
        if (freezeMovement) this.field_55868 = class_241.field_1340;
    }
}
