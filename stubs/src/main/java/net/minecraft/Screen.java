// Stand-in for the host (Minecraft client): a GUI screen (unnamed in the mod).
package net.minecraft;
public class Screen {
    @Override public String toString() { return getClass().getSimpleName(); }
}
