// Stand-in for the host (Minecraft client): the local player: position, yaw, pitch, sprinting and inventory.
package net.minecraft;
public class class_746 {
    private final Inventory inventory = new Inventory();
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private boolean sprinting;

    public double method_23317() { return x; }

    public double method_23318() { return y; }

    public double method_23321() { return z; }

    public float method_36454() { return yaw; }

    public float method_36455() { return pitch; }

    public Inventory method_31548() { return inventory; }

    public void method_5728(boolean value) { sprinting = value; }

    public void place(double newX, double newY, double newZ, float newYaw, float newPitch) {
        x = newX;
        y = newY;
        z = newZ;
        yaw = newYaw;
        pitch = newPitch;
    }
}
