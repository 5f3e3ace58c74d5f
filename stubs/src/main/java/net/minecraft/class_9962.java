// Stand-in for the host (Minecraft client): a post-effect chain config: targets and passes.
package net.minecraft;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public record class_9962(Map<class_2960, class_9966> targets, List<class_9967> passes) {
    public record class_9966(Optional<?> width, Optional<?> height, boolean persistent, int clearColor) { }

    public record class_9967(class_2960 vertexShader, class_2960 fragmentShader, List<class_9968> inputs, class_2960 output,
            Map<String, List<class_11287>> uniforms) { }

    public record class_9968(String samplerName, class_2960 target, boolean depth, boolean bilinear) { }
}
