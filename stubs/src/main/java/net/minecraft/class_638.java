// Stand-in for the host (Minecraft client): the client world: its dimension and entities; every position holds a full-cube block.
package net.minecraft;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class class_638 {
    private final RegistryKey dimension;
    private final Object registries = new Object();
    private final Map<UUID, class_1297> entities = new ConcurrentHashMap<>();

    public class_638(class_2960 dimension) { this.dimension = new RegistryKey(dimension); }

    public RegistryKey method_27983() { return dimension; }

    public Object method_30349() { return registries; }

    public class_1297 method_66347(UUID id) { return entities.get(id); }

    /** Whether the position can be looked up; every position can here. */
    public boolean method_8477(class_2338 pos) { return true; }

    public BlockState method_8320(class_2338 pos) { return BlockState.FULL_CUBE; }

    public void addEntity(UUID id, class_1297 entity) { entities.put(id, entity); }
}
