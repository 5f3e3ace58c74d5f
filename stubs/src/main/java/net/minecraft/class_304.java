// Stand-in for the host (Minecraft client): a key binding: its key code, held state and clicks not yet consumed.
package net.minecraft;
public class class_304 {
    private final String name;
    private final int code;
    private final class_11900 category;
    private boolean pressed;
    private int clicks;

    /**
     * The input kind is ignored here, unlike the real key binding, which keeps it with the key
     * code.
     */
    public class_304(String name, class_3675.class_307 type, int code, class_11900 category) {
        this.name = name;
        this.code = code;
        this.category = category;
    }

    /** Consumes one click; false when none is left. */
    public boolean method_1436() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public void method_23481(boolean value) { pressed = value; }

    public boolean method_1417(class_11908 event) { return event.comp_4795() == code; }

    public String name() { return name; }

    public int code() { return code; }

    public boolean pressed() { return pressed; }

    /** The key goes down: held, and one click more. */
    public void press() {
        pressed = true;
        clicks++;
    }

    @Override public String toString() { return name + " (" + code + ", " + category + ")"; }

    public static final class class_11900 {
        private final class_2960 id;

        private class_11900(class_2960 id) { this.id = id; }

        public static class_11900 method_74698(class_2960 id) { return new class_11900(id); }

        @Override public String toString() { return id.toString(); }
    }
}
