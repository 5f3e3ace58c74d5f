// Stand-in for the host (Minecraft client): a registry (unnamed in the mod); here every valid id names an entry.
package net.minecraft;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class Registry<T> {
    private final Function<class_2960, T> factory;
    private final Map<class_2960, T> entries = new ConcurrentHashMap<>();

    public Registry(Function<class_2960, T> factory) { this.factory = factory; }

    /**
     * Makes an entry for any id; the game's registry gives null or its default for an unknown id.
     */
    public T method_63535(class_2960 id) { return id == null ? null : entries.computeIfAbsent(id, factory); }
}
