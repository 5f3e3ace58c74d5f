/*
 * Keeps the most recent HudVisibility mask as one int that render hooks read. Each set bit hides
 * one HUD element, and reset clears every bit so all elements show again.
 */
package nn.nexora.hud.client.hud;

import nn.nexora.hud.protocol.Wire;

public final class HudVisibilityController {
    public static final HudVisibilityController INSTANCE = new HudVisibilityController();

    private int hiddenMask;

    private HudVisibilityController() {}

    public void apply(Wire.HudVisibility value) { hiddenMask = value.hiddenMask(); }
    public void reset() { hiddenMask = 0; }
    public boolean hidden(int bit) { return (hiddenMask & bit) != 0; }
    public int mask() { return hiddenMask; }
}
