// Stand-in for the host (Minecraft client): an integer block position.
package net.minecraft;
public class class_2338 {
    final int x;
    final int y;
    final int z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public String toString() { return x + "," + y + "," + z; }
}
