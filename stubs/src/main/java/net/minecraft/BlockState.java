// Stand-in for the host (Minecraft client): a block state (unnamed in the mod); every block here is a full cube.
package net.minecraft;
public final class BlockState {
    public static final BlockState FULL_CUBE = new BlockState();
    private static final class_265 CUBE = new class_265(java.util.List.of(new class_238(0, 0, 0, 1, 1, 1)));

    /**
     * Always a full cube, whatever the world and position; the game gives each block its own
     * shape.
     */
    public class_265 method_26218(class_638 world, class_2338 pos) { return CUBE; }
}
