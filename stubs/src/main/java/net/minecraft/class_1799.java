// Stand-in for the host (Minecraft client): an item stack: item, count and components.
package net.minecraft;
import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null, 0);
    /** Decodes {"id": ..., "count": ...}; components need registries this stand-in lacks, so any makes it fail. */
    public static final Codec<class_1799> field_24671 = new Codec<>() {
        @Override public <T> DataResult<class_1799> parse(DynamicOps<T> ops, T input) {
            if (!(input instanceof JsonElement json) || !json.isJsonObject()) return DataResult.error("not an object");
            var object = json.getAsJsonObject();
            var components = object.get("components");
            if (components != null && !(components.isJsonObject() && components.getAsJsonObject().isEmpty())) {
                return DataResult.error("unknown components");
            }
            int count = object.has("count") ? object.get("count").getAsInt() : 1;
            return DataResult.success(new class_1799(class_7923.field_41178.method_63535(class_2960.method_60654(object.get("id").getAsString())), count));
        }
    };
    private final class_1792 item;
    private final int count;
    private final Map<ComponentType<?>, Object> components = new LinkedHashMap<>();

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1799(class_1792 item) { this(item, 1); }

    /**
     * Empty means a null item or a count below one; the game also counts air as empty.
     */
    public boolean method_7960() { return item == null || count <= 0; }

    /**
     * Only values set through method_57379 come back, while the game's stack falls back to its
     * item's default components.
     */
    @SuppressWarnings("unchecked")
    public <T> T method_58694(ComponentType<T> type) { return (T) components.get(type); }

    public <T> void method_57379(ComponentType<T> type, T value) { components.put(type, value); }

    @Override public String toString() {
        return method_7960() ? "empty" : item + " x" + count + (components.isEmpty() ? "" : " " + components);
    }
}
