// Stand-in for the host (Minecraft client): block state properties: name to value.
package net.minecraft;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;

public record class_9275(Map<String, String> properties) {
    /** Decodes a JSON object whose values are strings, numbers or booleans. */
    public static final Codec<class_9275> field_49285 = new Codec<>() {
        // Only Gson JSON input is read here; the game's codec works with any DynamicOps.
        @Override public <T> DataResult<class_9275> parse(DynamicOps<T> ops, T input) {
            if (!(input instanceof JsonElement json) || !json.isJsonObject()) return DataResult.error("not an object");
            Map<String, String> values = new LinkedHashMap<>();
            for (var entry : json.getAsJsonObject().entrySet()) {
                if (!(entry.getValue() instanceof JsonPrimitive value)) return DataResult.error("not a property: " + entry.getKey());
                values.put(entry.getKey(), value.getAsString());
            }
            return DataResult.success(new class_9275(Map.copyOf(values)));
        }
    };
}
