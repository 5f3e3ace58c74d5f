/*
 * Mixin accessor interface that reads the two class_624 fields of class_9085, field_53235 and
 * field_53236.
 */
package nn.nexora.hud.client.mixin;

import net.minecraft.class_624;
import net.minecraft.class_9085;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_9085.class)
public interface WolfArmorLayerAccessor {
    @Accessor("field_53235")
    class_624 nxhud$getAdultModel();

    @Accessor("field_53236")
    class_624 nxhud$getBabyModel();
}
