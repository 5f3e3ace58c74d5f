// Stand-in for the host: what the host program prints, one line per drawn thing or host event.
package nxhost;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Sink {
    private static final List<String> LINES = new ArrayList<>();

    private Sink() { }

    public static synchronized void line(String text) { LINES.add(text); }

    /** Adds to the last line, as a chained vertex call does. */
    public static synchronized void append(String text) {
        if (LINES.isEmpty()) LINES.add(text);
        else LINES.set(LINES.size() - 1, LINES.getLast() + text);
    }

    /** Takes the lines written since the last call. */
    public static synchronized List<String> take() {
        List<String> taken = List.copyOf(LINES);
        LINES.clear();
        return taken;
    }

    public static String color(int argb) { return String.format("#%08X", argb); }

    /** At most three decimals, no trailing zeros. */
    public static String number(double value) {
        String text = String.format(Locale.ROOT, "%.3f", value).replaceAll("\\.?0+$", "");
        return text.equals("-0") ? "0" : text;
    }
}
