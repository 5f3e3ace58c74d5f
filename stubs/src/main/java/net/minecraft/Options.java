// Stand-in for the host (Minecraft client): the game options' key bindings (unnamed in the mod); the nine field_1852 bindings carry the keys 1 to 9, field_1822 the key E.
package net.minecraft;
import java.util.ArrayList;
import java.util.List;

public class Options {
    private static final class_304.class_11900 CATEGORY = class_304.class_11900.method_74698(class_2960.method_60656("options"));
    /**
     * These three are bound to no key here (code -1); the game binds each of them by default.
     */
    public final class_304 field_1886 = binding("field_1886", -1);
    public final class_304 field_1904 = binding("field_1904", -1);
    public final class_304 field_1871 = binding("field_1871", -1);
    public final class_304 field_1822 = binding("field_1822", 69);
    public final class_304[] field_1852 = new class_304[9];

    public Options() {
        for (int slot = 0; slot < 9; slot++) field_1852[slot] = binding("field_1852." + slot, 49 + slot);
    }

    private static class_304 binding(String name, int code) {
        return new class_304("key.options." + name, class_3675.class_307.field_1668, code, CATEGORY);
    }

    public List<class_304> all() {
        List<class_304> all = new ArrayList<>(List.of(field_1886, field_1904, field_1871, field_1822));
        all.addAll(List.of(field_1852));
        return all;
    }
}
