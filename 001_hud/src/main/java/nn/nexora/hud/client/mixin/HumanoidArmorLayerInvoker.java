/*
 * Declares a Mixin invoker that exposes the private method_4172 of class_970, which returns the
 * class_572 model for a given state and slot.
 */
package nn.nexora.hud.client.mixin;

import net.minecraft.class_10034;
import net.minecraft.class_1304;
import net.minecraft.class_572;
import net.minecraft.class_970;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_970.class)
public interface HumanoidArmorLayerInvoker {
    @Invoker("method_4172")
    class_572<?> nxhud$getArmorModel(class_10034 state, class_1304 slot);
}
