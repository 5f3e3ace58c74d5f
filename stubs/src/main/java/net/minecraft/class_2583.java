// Stand-in for the host (Minecraft client): a text style; each setter returns a new style holding the value under the setter's name.
package net.minecraft;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike the game's style, which compares its fields in equals, this stub has no equals, so two
 * styles built by the same setters are equal only when they are one object.
 */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(Map.of());
    private final Map<String, Object> values;

    private class_2583(Map<String, Object> values) { this.values = values; }

    private class_2583 with(String name, Object value) {
        Map<String, Object> copy = new LinkedHashMap<>(values);
        copy.put(name, value);
        return new class_2583(copy);
    }

    public class_2583 method_36139(int color) { return with("method_36139", color); }

    public class_2583 method_65302(int color) { return with("method_65302", color); }

    public class_2583 method_10982(boolean value) { return with("method_10982", value); }

    public class_2583 method_10978(boolean value) { return with("method_10978", value); }

    public class_2583 method_30938(boolean value) { return with("method_30938", value); }

    public class_2583 method_36140(boolean value) { return with("method_36140", value); }

    public class_2583 method_36141(boolean value) { return with("method_36141", value); }

    public class_2583 method_27704(class_11719 font) { return with("method_27704", font); }

    @Override public String toString() { return values.toString(); }
}
