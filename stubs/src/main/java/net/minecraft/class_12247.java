// Stand-in for the host (Minecraft client): a render setup and its builder.
package net.minecraft;
import com.mojang.blaze3d.pipeline.RenderPipeline;

public class class_12247 {
    private class_12247() { }

    public static Builder method_75927(RenderPipeline pipeline) { return new Builder(); }

    public static final class Builder {
        /**
         * Every setting is dropped here; the game's builder keeps them in the setup it builds.
         */
        public Builder method_75937() { return this; }

        public Builder method_75930(class_12245 value) { return this; }

        public Builder method_75931(class_12246 value) { return this; }

        public class_12247 method_75938() { return new class_12247(); }
    }
}
