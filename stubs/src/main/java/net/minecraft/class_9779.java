// Stand-in for the host (Minecraft client): the tick counter: the partial tick of the frame.
package net.minecraft;
public class class_9779 {
    private final float partialTick;

    public class_9779(float partialTick) { this.partialTick = partialTick; }

    /**
     * ignoreFreeze is ignored here; in the game it changes the result while ticking is frozen.
     */
    public float method_60637(boolean ignoreFreeze) { return partialTick; }
}
