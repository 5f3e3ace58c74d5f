// Stand-in for the host (Fabric API): what the extraction phase of a frame sees.
package net.fabricmc.fabric.api.client.rendering.v1.world;
import net.minecraft.WorldRenderState;
import net.minecraft.class_4184;
import net.minecraft.class_4604;
import net.minecraft.class_638;
import net.minecraft.class_9779;

public interface WorldExtractionContext {
    class_638 world();

    class_4184 camera();

    class_4604 frustum();

    class_9779 tickCounter();

    WorldRenderState worldState();
}
