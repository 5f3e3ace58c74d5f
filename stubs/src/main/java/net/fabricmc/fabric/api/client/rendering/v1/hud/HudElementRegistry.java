// Stand-in for the host (Fabric API): the HUD layers in drawing order, the game's chat layer among them.
package net.fabricmc.fabric.api.client.rendering.v1.hud;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2960;

public final class HudElementRegistry {
    /**
     * Only the chat layer is listed here; Fabric API lists every layer the game draws.
     */
    private static final List<class_2960> ORDER = new ArrayList<>(List.of(VanillaHudElements.CHAT));
    private static final Map<class_2960, HudElement> ELEMENTS = new ConcurrentHashMap<>();

    private HudElementRegistry() { }

    public static void attachElementBefore(class_2960 anchor, class_2960 id, HudElement element) { attach(ORDER.indexOf(anchor), id, element); }

    public static void attachElementAfter(class_2960 anchor, class_2960 id, HudElement element) {
        int index = ORDER.indexOf(anchor);
        attach(index < 0 ? -1 : index + 1, id, element);
    }

    private static synchronized void attach(int index, class_2960 id, HudElement element) {
        if (index < 0) throw new IllegalArgumentException("no HUD layer to attach " + id + " to");
        if (ELEMENTS.putIfAbsent(id, element) != null) throw new IllegalArgumentException(id + " is already attached");
        ORDER.add(index, id);
    }

    /** Every layer id in drawing order. */
    public static synchronized List<class_2960> order() { return List.copyOf(ORDER); }

    /** The mod layer under the id, or null for the game's own. */
    public static HudElement element(class_2960 id) { return ELEMENTS.get(id); }
}
