/*
 * Mixin accessor interface that exposes four private fields of class_10652: the layer in
 * field_56114, a function from class_10042 to class_1799, and the two class_583 models held in
 * field_56116 and field_56117.
 */
package nn.nexora.hud.client.mixin;

import java.util.function.Function;

import net.minecraft.class_10042;
import net.minecraft.class_10186;
import net.minecraft.class_10652;
import net.minecraft.class_1799;
import net.minecraft.class_583;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_10652.class)
public interface SimpleEquipmentLayerAccessor {
    @Accessor("field_56114")
    class_10186.class_10190 nxhud$getLayer();

    @Accessor("field_56115")
    Function<class_10042, class_1799> nxhud$getItemGetter();

    @Accessor("field_56116")
    class_583<?> nxhud$getAdultModel();

    @Accessor("field_56117")
    class_583<?> nxhud$getBabyModel();
}
