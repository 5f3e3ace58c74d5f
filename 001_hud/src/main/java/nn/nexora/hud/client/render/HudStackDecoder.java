/*
 * Turns Wire.Item and Wire.Block messages into class_1799 values, starting from a plain stack and
 * enriching it only when the JSON payload decodes. item rebuilds a full serialized form (id,
 * count, components) and decodes it through class_1799.field_24671, using ops built from
 * minecraft.field_1687, so it needs field_1687 to be non-null. block decodes a property map with
 * class_9275.field_49285 and attaches it under class_9334.field_49623. Blank, non-object or
 * undecodable payloads, and any RuntimeException, leave the plain stack.
 */
package nn.nexora.hud.client.render;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_310;
import net.minecraft.class_6903;
import net.minecraft.class_9275;
import net.minecraft.class_9334;

import nn.nexora.hud.protocol.Wire;

final class HudStackDecoder {
    private HudStackDecoder() {}
    /**
     * Every failure path returns the same fallback built from item and value.count(), so callers
     * always get a stack. The payload may be the component map itself or an object wrapping it
     * under "components"; either way it becomes root.components, while id and count come from the
     * message rather than from the payload.
     */
    static class_1799 item(Wire.Item value, class_1792 item, class_310 minecraft) {
        class_1799 fallback = new class_1799(item, value.count());
        if (value.componentsJson().isBlank() || minecraft.field_1687 == null) return fallback;
        try {
            JsonElement supplied = JsonParser.parseString(value.componentsJson()); if (!supplied.isJsonObject()) return fallback;
            JsonObject root = new JsonObject();
            root.addProperty("id", value.itemId()); root.addProperty("count", value.count());
            JsonObject suppliedObject = supplied.getAsJsonObject(); JsonElement components = suppliedObject.has("components") ? suppliedObject.get("components") : supplied;
            root.add("components", components.deepCopy());
            return class_1799.field_24671.parse(class_6903.method_46632(JsonOps.INSTANCE, minecraft.field_1687.method_30349()), root).result().orElse(fallback);
        } catch (RuntimeException ignored) { return fallback; }
    }
    static class_1799 block(Wire.Block value, class_2248 block, class_310 minecraft) {
        class_1799 stack = new class_1799(block.method_8389());
        if (value.stateJson().isBlank() || minecraft.field_1687 == null) return stack;
        try {
            JsonElement supplied = JsonParser.parseString(value.stateJson()); if (!supplied.isJsonObject()) return stack;
            // A payload such as {"properties":{...}} is unwrapped; any other object is taken as
            // the property map itself.
            JsonElement properties = supplied.getAsJsonObject().has("properties") ? supplied.getAsJsonObject().get("properties") : supplied;
            class_9275.field_49285.parse(JsonOps.INSTANCE, properties).result().ifPresent(decoded -> stack.method_57379(class_9334.field_49623, decoded));
        } catch (RuntimeException ignored) {}
        return stack;
    }
}
