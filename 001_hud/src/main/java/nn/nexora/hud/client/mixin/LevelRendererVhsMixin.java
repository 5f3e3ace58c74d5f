/*
 * Wraps the method_61910 call inside method_22710, so VhsEffectRenderer.addToFrame adds its work
 * to the same builder just before that call runs. The two shadowed final fields of the target
 * supply the other arguments addToFrame needs.
 */
package nn.nexora.hud.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_310;
import net.minecraft.class_761;
import net.minecraft.class_9909;
import net.minecraft.class_9922;
import net.minecraft.class_9960;

import nn.nexora.hud.client.render.VhsEffectRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_761.class)
public abstract class LevelRendererVhsMixin {
    @Shadow @Final private class_310 field_4088;
    @Shadow @Final private class_9960 field_53081;

    @WrapOperation(
            method = "method_22710",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/class_9909;method_61910(Lnet/minecraft/class_9922;Lnet/minecraft/class_9909$class_9912;)V"
            )
    )
    private void nxhud$applyVhs(class_9909 frameGraphBuilder, class_9922 resourcePool, class_9909.class_9912 framePass, Operation<Void> original) {
        VhsEffectRenderer.INSTANCE.addToFrame(field_4088, frameGraphBuilder, field_53081);
        // The original call still runs afterwards with its arguments unchanged, so the work added
        // by addToFrame is placed ahead of it rather than replacing it.
        original.call(frameGraphBuilder, resourcePool, framePass);
    }
}
