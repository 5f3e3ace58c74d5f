// Stand-in for the host (Minecraft client): a horizontal direction (unnamed in the mod): its x and z steps.
package net.minecraft;
public final class Facing {
    private final int x;
    private final int z;

    public Facing(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int method_10148() { return x; }

    public int method_10165() { return z; }
}
