// Stand-in for the host (Fabric API): per-screen mouse events.
package net.fabricmc.fabric.api.client.screen.v1;
import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.MouseClick;
import net.minecraft.Screen;

public final class ScreenMouseEvents {
    private static final Map<Screen, Event<AllowMouseClick>> ALLOW_MOUSE_CLICK = new WeakHashMap<>();

    private ScreenMouseEvents() { }

    public static synchronized Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return ALLOW_MOUSE_CLICK.computeIfAbsent(screen, ignored -> new Event<>());
    }

    /** False keeps the click from the screen. */
    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseClick click);
    }
}
