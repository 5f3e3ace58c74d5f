/*
 * Turns a wire rich-text value into one styled component, a list of per-line components split at
 * newline characters, and the plain concatenated text. Three private-use characters in run text
 * act as placeholders. format replaces the percent and seconds markers with integers, and
 * formatNumber replaces the number marker with text from NumberFormats. Each substitution builds a
 * new StyledText from copied runs and keeps it in a small least-recently-used cache on the
 * template instance. A text without the relevant placeholder returns itself.
 */
package nn.nexora.hud.client.render;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_11719;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

import nn.nexora.hud.protocol.NumberFormats;
import nn.nexora.hud.protocol.Wire;

public final class StyledText {
    /**
     * The placeholders are private-use characters, so they do not clash with ordinary text.
     */
    private static final char PERCENT = '\uE000';
    private static final char SECONDS = '\uE001';
    private static final char NUMBER = '\uE002';
    /**
     * Each placeholder cache keeps at most 16 results and evicts the least recently used.
     */
    private static final int FORMAT_CACHE_SIZE = 16;

    private final List<Wire.TextRun> runs;
    private final class_2561 component;
    private final List<class_2561> lines;
    private final String plain;
    private final boolean timerTemplate;
    private final boolean numberTemplate;
    /**
     * Created on the first substitution, so texts that are never formatted carry no maps.
     */
    private Map<Long, StyledText> timers;
    private Map<String, StyledText> numbers;

    public StyledText(Wire.RichText value) {
        this(value.runs());
    }

    private StyledText(List<Wire.TextRun> runs) {
        this.runs = List.copyOf(runs);
        class_5250 whole = class_2561.method_43473();
        List<class_5250> split = new ArrayList<>();
        // The line list starts with one empty line, so text without a newline yields exactly one
        // line and a trailing newline yields an empty last line.
        split.add(class_2561.method_43473());
        StringBuilder plainText = new StringBuilder();
        boolean hasTimerTemplate = false;
        boolean hasNumberTemplate = false;
        for (Wire.TextRun run : this.runs) {
            plainText.append(run.text());
            hasTimerTemplate |= run.text().indexOf(PERCENT) >= 0 || run.text().indexOf(SECONDS) >= 0;
            hasNumberTemplate |= run.text().indexOf(NUMBER) >= 0;
            whole.method_10852(class_2561.method_43470(run.text()).method_27696(style(run)));
            int start = 0;
            // Each newline closes the current line and opens a new one, so a run "a\nb\nc" adds a,
            // b and c to three lines, all in the run's style. The text before the first newline
            // continues whatever line the previous run left open.
            for (int newline; (newline = run.text().indexOf('\n', start)) >= 0; start = newline + 1) {
                append(split.getLast(), run, run.text().substring(start, newline));
                split.add(class_2561.method_43473());
            }
            append(split.getLast(), run, run.text().substring(start));
        }
        this.component = whole;
        this.lines = List.copyOf(split);
        this.plain = plainText.toString();
        this.timerTemplate = hasTimerTemplate;
        this.numberTemplate = hasNumberTemplate;
    }

    public class_2561 component() { return component; }
    public List<class_2561> lines() { return lines; }
    public String plain() { return plain; }

    public StyledText format(int percent, int seconds) {
        if (!timerTemplate) return this;
        // Packs percent into the high 32 bits and seconds into the low 32. The mask stops a
        // negative seconds value from sign-extending over percent, so percent 50 with seconds 12
        // gives (50 << 32) | 12.
        long key = ((long) percent << 32) | (seconds & 0xffff_ffffL);
        if (timers != null) {
            StyledText cached = timers.get(key);
            if (cached != null) return cached;
        }
        List<Wire.TextRun> replaced = new ArrayList<>(runs.size());
        for (Wire.TextRun run : runs)
            replaced.add(new Wire.TextRun(run.text().replace(Character.toString(PERCENT), Integer.toString(percent))
                    .replace(Character.toString(SECONDS), Integer.toString(seconds)), run.flags(), run.color(), run.shadowColor(), run.font()));
        StyledText result = new StyledText(replaced);
        // Setting the third constructor argument to true orders the map by access, and with
        // removeEldestEntry this gives least-recently-used eviction past FORMAT_CACHE_SIZE.
        if (timers == null) timers = new LinkedHashMap<>(8, 0.75F, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Long, StyledText> eldest) { return size() > FORMAT_CACHE_SIZE; }
        };
        timers.put(key, result);
        return result;
    }

    public StyledText formatNumber(double value, int minimumFractionDigits, int maximumFractionDigits) {
        if (!numberTemplate) return this;
        String formatted = NumberFormats.format(value, minimumFractionDigits, maximumFractionDigits);
        // The cache is keyed by the formatted string, so values that format to the same text share
        // one result.
        if (numbers != null) {
            StyledText cached = numbers.get(formatted);
            if (cached != null) return cached;
        }
        String marker = Character.toString(NUMBER);
        List<Wire.TextRun> replaced = new ArrayList<>(runs.size());
        for (Wire.TextRun run : runs)
            replaced.add(new Wire.TextRun(run.text().replace(marker, formatted), run.flags(), run.color(), run.shadowColor(), run.font()));
        StyledText result = new StyledText(replaced);
        if (numbers == null) numbers = new LinkedHashMap<>(8, 0.75F, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, StyledText> eldest) { return size() > FORMAT_CACHE_SIZE; }
        };
        numbers.put(formatted, result);
        return result;
    }

    private static void append(class_5250 target, Wire.TextRun source, String text) {
        // Skips empty pieces, such as the gap between two adjacent newlines, which adds nothing to
        // the line.
        if (!text.isEmpty()) target.method_10852(class_2561.method_43470(text).method_27696(style(source)));
    }

    /**
     * Starts from the empty style and applies only the attributes whose flag bits are set. A font
     * id for which method_12829 returns null leaves the font unchanged.
     */
    private static class_2583 style(Wire.TextRun run) {
        class_2583 style = class_2583.field_24360;
        if ((run.flags() & Wire.HAS_COLOR) != 0) style = style.method_36139(run.color());
        if ((run.flags() & Wire.HAS_SHADOW) != 0) style = style.method_65302(run.shadowColor());
        if ((run.flags() & Wire.BOLD) != 0) style = style.method_10982(true);
        if ((run.flags() & Wire.ITALIC) != 0) style = style.method_10978(true);
        if ((run.flags() & Wire.UNDERLINED) != 0) style = style.method_30938(true);
        if ((run.flags() & Wire.STRIKETHROUGH) != 0) style = style.method_36140(true);
        if ((run.flags() & Wire.OBFUSCATED) != 0) style = style.method_36141(true);
        if ((run.flags() & Wire.HAS_FONT) != 0) {
            class_2960 font = class_2960.method_12829(run.font());
            if (font != null) style = style.method_27704(new class_11719.class_11721(font));
        }
        return style;
    }
}
