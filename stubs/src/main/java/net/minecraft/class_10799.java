// Stand-in for the host (Minecraft client): render pipeline constants.
package net.minecraft;
import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class class_10799 {
    public static final RenderPipeline field_56883 = RenderPipeline.builder().build();
    public static final Object field_56859 = new Object();
    public static final Object field_56860 = new Object();

    /** Registers a pipeline and returns it. */
    public static RenderPipeline method_67887(RenderPipeline pipeline) { return pipeline; }
}
