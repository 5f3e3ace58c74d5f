// Stand-in for the host (Fabric API): an event: its listeners, in the order registered; the host fires them.
package net.fabricmc.fabric.api.event;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    /**
     * Unlike Fabric API's Event, this one has no invoker; listeners() hands out a copy.
     */
    public void register(T listener) { listeners.add(Objects.requireNonNull(listener, "listener")); }

    public List<T> listeners() { return List.copyOf(listeners); }
}
