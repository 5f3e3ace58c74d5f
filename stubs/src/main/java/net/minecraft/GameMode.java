// Stand-in for the host (Minecraft client): the interaction manager (unnamed in the mod).
package net.minecraft;
public class GameMode {
    /** Stops breaking a block; nothing is being broken here. */
    public void method_2925() { }
}
