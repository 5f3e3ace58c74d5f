// Stand-in for the host (Minecraft client): the world render state (unnamed in the mod): data stored under keys for one frame.
package net.minecraft;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;

public final class WorldRenderState {
    private final Map<RenderStateDataKey<?>, Object> data = new ConcurrentHashMap<>();

    public <T> void setData(RenderStateDataKey<T> key, T value) { data.put(key, value); }

    @SuppressWarnings("unchecked")
    public <T> T getData(RenderStateDataKey<T> key) { return (T) data.get(key); }
}
