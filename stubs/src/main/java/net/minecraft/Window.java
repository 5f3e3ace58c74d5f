// Stand-in for the host (Minecraft client): the game window (unnamed in the mod).
package net.minecraft;
public class Window {
    /**
     * A fixed handle here; the game returns the GLFW handle of its window.
     */
    public long method_4490() { return 1L; }
}
