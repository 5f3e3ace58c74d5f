// Stand-in for the host (Fabric API): payload receivers, and sending: a sent payload is encoded by its C2S codec and kept for the host.
package net.fabricmc.fabric.api.client.networking.v1;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final Queue<Sent> SENT = new ConcurrentLinkedQueue<>();
    private static volatile boolean connected;

    private ClientPlayNetworking() { }

    public static <T extends class_8710> void registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        // Throws on a second receiver; Fabric's method returns false instead.
        if (RECEIVERS.putIfAbsent(type.id(), handler) != null) throw new IllegalArgumentException(type.id() + " already has a receiver");
    }

    public static void send(class_8710 payload) {
        class_2960 id = payload.method_56479().id();
        class_9139<class_9129, class_8710> codec = PayloadTypeRegistry.playC2S().codec(id);
        // The payload is only encoded and queued for takeSent; nothing reaches a server.
        if (!connected || codec == null) throw new IllegalStateException("cannot send " + id);
        class_9129 buffer = new class_9129();
        codec.encode(buffer, payload);
        SENT.add(new Sent(id, buffer.readable()));
    }

    public static boolean canSend(class_8710.class_9154<?> type) { return connected && PayloadTypeRegistry.playC2S().codec(type.id()) != null; }

    public static void setConnected(boolean value) { connected = value; }

    @SuppressWarnings("unchecked")
    public static PlayPayloadHandler<class_8710> receiver(class_2960 id) { return (PlayPayloadHandler<class_8710>) RECEIVERS.get(id); }

    public static List<class_2960> receivers() { return List.copyOf(RECEIVERS.keySet()); }

    /** Takes the payloads sent since the last call, oldest first. */
    public static List<Sent> takeSent() {
        List<Sent> taken = new java.util.ArrayList<>();
        for (Sent sent; (sent = SENT.poll()) != null; ) taken.add(sent);
        return taken;
    }

    public record Sent(class_2960 type, byte[] bytes) { }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_310 client();
    }
}
