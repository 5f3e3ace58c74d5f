// Stand-in for the host (Fabric API): registered mod key bindings.
package net.fabricmc.fabric.api.client.keybinding.v1;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() { }

    /**
     * Keeps duplicates; Fabric throws on a repeated binding.
     */
    public static class_304 registerKeyBinding(class_304 binding) {
        REGISTERED.add(binding);
        return binding;
    }

    public static List<class_304> registered() { return List.copyOf(REGISTERED); }
}
