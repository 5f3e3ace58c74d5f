// Stand-in for the host (Minecraft client): a living entity render state.
package net.minecraft;
public class class_10042 extends class_10017 {
    public Facing field_53463;
    public float field_53331;
    public float field_53453 = 1F;
    public float field_53446;
    public boolean field_53457;

    /**
     * Always false here, whatever pose is asked; in the game the answer depends on the state's
     * pose.
     */
    public boolean method_62613(class_4050 pose) { return false; }
}
