// Stand-in for the host (Fabric API): what the main pass of a frame draws with.
package net.fabricmc.fabric.api.client.rendering.v1.world;
import net.minecraft.VertexConsumers;
import net.minecraft.WorldRenderState;
import net.minecraft.class_4587;

public interface WorldRenderContext {
    WorldRenderState worldState();

    class_4587 matrices();

    VertexConsumers consumers();
}
