// Stand-in for the host (Mojang blaze3d): a render pipeline and its builder.
package com.mojang.blaze3d.pipeline;
import net.minecraft.class_2960;

import com.mojang.blaze3d.platform.DepthTestFunction;

public final class RenderPipeline {
    private final class_2960 location;

    private RenderPipeline(class_2960 location) { this.location = location; }

    public static Builder builder(Object... snippets) { return new Builder(); }

    @Override public String toString() { return String.valueOf(location); }

    public static final class Builder {
        private class_2960 location;

        public Builder withLocation(class_2960 value) {
            location = value;
            return this;
        }

        /**
         * Depth test, depth write and cull are ignored here; the real builder keeps them.
         */
        public Builder withDepthTestFunction(DepthTestFunction value) { return this; }

        public Builder withDepthWrite(boolean value) { return this; }

        public Builder withCull(boolean value) { return this; }

        public RenderPipeline build() { return new RenderPipeline(location); }
    }
}
