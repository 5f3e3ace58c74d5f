// Stand-in for the host (Fabric API): screen events; afterRender is per screen.
package net.fabricmc.fabric.api.client.screen.v1;
import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.Screen;
import net.minecraft.class_310;
import net.minecraft.class_332;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>();
    private static final Map<Screen, Event<AfterRender>> AFTER_RENDER = new WeakHashMap<>();

    private ScreenEvents() { }

    public static synchronized Event<AfterRender> afterRender(Screen screen) { return AFTER_RENDER.computeIfAbsent(screen, ignored -> new Event<>()); }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(Screen screen, class_332 graphics, int mouseX, int mouseY, float tickDelta);
    }
}
