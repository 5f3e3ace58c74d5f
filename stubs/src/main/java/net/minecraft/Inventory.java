// Stand-in for the host (Minecraft client): the player inventory (unnamed in the mod): the selected hotbar slot.
package net.minecraft;
import nxhost.Sink;

public class Inventory {
    private int selected;

    public int method_67532() { return selected; }

    public void method_61496(int slot) {
        if (slot != selected) Sink.line("hotbar slot " + slot + " selected");
        selected = slot;
    }
}
