// Stand-in for the host (Fabric API): connection events.
package net.fabricmc.fabric.api.client.networking.v1;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = new Event<>();
    public static final Event<Disconnect> DISCONNECT = new Event<>();

    private ClientPlayConnectionEvents() { }

    @FunctionalInterface
    public interface Join {
        /**
         * sender is an Object here; Fabric passes a PacketSender.
         */
        void onJoin(class_634 handler, Object sender, class_310 client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onDisconnect(class_634 handler, class_310 client);
    }
}
