// Stand-in for the host (Minecraft client): a mutable text component: its own text, a style and sibling components.
package net.minecraft;
import java.util.ArrayList;
import java.util.List;

public final class class_5250 implements class_2561 {
    private final String text;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String text) { this.text = text; }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_27696(class_2583 value) {
        style = value;
        return this;
    }

    public class_2583 style() { return style; }

    @Override public String toString() {
        StringBuilder result = new StringBuilder(text);
        siblings.forEach(result::append);
        return result.toString();
    }
}
