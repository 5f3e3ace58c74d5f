/*
 * Exposes private members of class_922 through Mixin: the field_4738 list through an accessor, and
 * method_4058 and method_4042 through invokers that take a state and a pose.
 */
package nn.nexora.hud.client.mixin;

import java.util.List;

import net.minecraft.class_10042;
import net.minecraft.class_4587;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_922.class)
public interface LivingEntityRendererInvoker {
    @Accessor("field_4738")
    List<?> nxhud$getLayers();

    @Invoker("method_4058")
    void nxhud$setupRotations(class_10042 state, class_4587 pose, float bodyRot, float scale);

    @Invoker("method_4042")
    void nxhud$scale(class_10042 state, class_4587 pose);
}
