// Stand-in for the host (Fabric API): a key for data kept in a render state.
package net.fabricmc.fabric.api.client.rendering.v1;
import java.util.function.Supplier;

public final class RenderStateDataKey<T> {
    private final Supplier<String> name;

    private RenderStateDataKey(Supplier<String> name) { this.name = name; }

    public static <T> RenderStateDataKey<T> create(Supplier<String> name) { return new RenderStateDataKey<>(name); }

    @Override public String toString() { return name.get(); }
}
