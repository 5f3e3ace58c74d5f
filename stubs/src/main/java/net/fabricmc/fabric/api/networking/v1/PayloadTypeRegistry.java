// Stand-in for the host (Fabric API): payload codecs by type id, one registry for each direction.
package net.fabricmc.fabric.api.networking.v1;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<class_9129> S2C = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<class_9129> C2S = new PayloadTypeRegistry<>();
    private final Map<class_2960, class_9139<? super B, ? extends class_8710>> codecs = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry<class_9129> playS2C() { return S2C; }

    public static PayloadTypeRegistry<class_9129> playC2S() { return C2S; }

    /**
     * Returns nothing here, unlike Fabric API, whose register returns the payload type it
     * registered.
     */
    public <T extends class_8710> void register(class_8710.class_9154<T> type, class_9139<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) throw new IllegalArgumentException(type.id() + " is already registered");
    }

    @SuppressWarnings("unchecked")
    public class_9139<B, class_8710> codec(class_2960 id) { return (class_9139<B, class_8710>) codecs.get(id); }

    public java.util.Set<class_2960> ids() { return codecs.keySet(); }
}
