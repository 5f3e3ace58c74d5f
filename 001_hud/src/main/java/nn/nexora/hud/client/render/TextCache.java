/*
 * Memoizes one StyledText per RichText value in an access-ordered map capped at 2,048 entries,
 * dropping the least recently used. Equal RichText values share one StyledText, including its
 * placeholder caches.
 */
package nn.nexora.hud.client.render;

import java.util.LinkedHashMap;
import java.util.Map;

import nn.nexora.hud.protocol.Wire;

public final class TextCache {
    private static final int MAX_ENTRIES = 2_048;
    private final Map<Wire.RichText, StyledText> values = new LinkedHashMap<>(128, 0.75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Wire.RichText, StyledText> eldest) { return size() > MAX_ENTRIES; }
    };

    public StyledText text(Wire.RichText value) { return values.computeIfAbsent(value, StyledText::new); }
    public void clear() { values.clear(); }
}
