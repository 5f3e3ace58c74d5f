// Stand-in for the host (Minecraft client): a post-effect chain built from a config; each pass's fragment shader must be on the class path.
package net.minecraft;
import java.util.stream.Collectors;
import nxhost.Sink;

public class class_279 implements AutoCloseable {
    public static final class_2960 field_53104 = class_2960.method_60656("main");
    private final class_2960 id;

    private class_279(class_2960 id) { this.id = id; }

    /** Builds the chain; fails when a pass's fragment shader is not at assets/NAMESPACE/shaders/PATH.fsh. */
    public static class_279 method_1256(class_9962 config, class_1060 textures, Object targets, class_2960 id, class_11278 projection) {
        for (class_9962.class_9967 pass : config.passes()) {
            String resource = "assets/" + pass.fragmentShader().namespace() + "/shaders/" + pass.fragmentShader().path() + ".fsh";
            if (class_279.class.getClassLoader().getResource(resource) == null) throw new IllegalStateException("missing shader " + resource);
        }
        Sink.line("post chain " + id + " built: " + config.passes().stream()
                .map(pass -> pass.fragmentShader() + (pass.uniforms().isEmpty() ? "" : " " + pass.uniforms()) + " -> " + pass.output()).collect(Collectors.joining(", ")));
        return new class_279(id);
    }

    /**
     * This only logs here; the real chain adds its passes to the frame graph.
     */
    public void method_62234(class_9909 graph, Object color, Object depth, class_9960 targets) { Sink.line("post chain " + id + " added to the frame"); }

    @Override public void close() { }
}
