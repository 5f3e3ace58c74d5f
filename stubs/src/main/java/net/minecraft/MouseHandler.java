// Stand-in for the host (Minecraft client): the mouse (unnamed in the mod): grab state and the scaled cursor position.
package net.minecraft;
import nxhost.Sink;

public class MouseHandler {
    private boolean grabbed;
    private double x;
    private double y;

    public boolean method_1613() { return grabbed; }

    /** Releases the cursor. */
    public void method_1610() {
        if (grabbed) Sink.line("mouse released");
        grabbed = false;
    }

    /** Grabs the cursor. */
    public void method_1612() {
        // Only the flag changes here; the game also hides and recenters the window cursor.
        if (!grabbed) Sink.line("mouse grabbed");
        grabbed = true;
    }

    public double method_68879(Window window) { return x; }

    public double method_68883(Window window) { return y; }

    public void moveTo(double newX, double newY) {
        x = newX;
        y = newY;
    }
}
