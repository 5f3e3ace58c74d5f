// Stand-in for the host (Minecraft client): a font: every character is 6 wide, lines wrap at a width.
package net.minecraft;
import java.util.ArrayList;
import java.util.List;

public class class_327 {
    private static final int CHAR_WIDTH = 6;

    public int method_27525(class_2561 text) { return text.toString().length() * CHAR_WIDTH; }

    public int method_30880(class_5481 text) { return text.toString().length() * CHAR_WIDTH; }

    /** Splits at newlines and wraps words so each line fits the width; a word too long is cut. */
    public List<class_5481> method_1728(class_2561 text, int width) {
        int max = Math.max(1, width / CHAR_WIDTH);
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.toString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                if (!line.isEmpty() && line.length() + 1 + word.length() > max) {
                    lines.add(new class_5481(line.toString()));
                    line.setLength(0);
                }
                if (!line.isEmpty()) line.append(' ');
                line.append(word);
                while (line.length() > max) {
                    lines.add(new class_5481(line.substring(0, max)));
                    line.delete(0, max);
                }
            }
            lines.add(new class_5481(line.toString()));
        }
        return lines;
    }
}
