// Stand-in for the host (Fabric API): world rendering events: extraction, then the main pass.
package net.fabricmc.fabric.api.client.rendering.v1.world;
import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    public static final Event<EndExtraction> END_EXTRACTION = new Event<>();
    public static final Event<EndMain> END_MAIN = new Event<>();

    private WorldRenderEvents() { }

    @FunctionalInterface
    public interface EndExtraction {
        void endExtraction(WorldExtractionContext context);
    }

    @FunctionalInterface
    public interface EndMain {
        void endMain(WorldRenderContext context);
    }
}
