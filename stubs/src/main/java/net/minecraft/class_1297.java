// Stand-in for the host (Minecraft client): an entity: a position and a 0.6 x 1.8 x 0.6 box standing on it.
package net.minecraft;
public class class_1297 {
    private final class_243 position;

    public class_1297(double x, double y, double z) { position = new class_243(x, y, z); }

    /** Whether the entity was removed. */
    public boolean method_31481() { return false; }

    /** The position between the last tick and this one; entities here do not move. */
    public class_243 method_30950(float partialTick) { return position; }

    public class_238 method_5829() {
        return new class_238(position.field_1352 - 0.3, position.field_1351, position.field_1350 - 0.3,
                position.field_1352 + 0.3, position.field_1351 + 1.8, position.field_1350 + 0.3);
    }

    public class_243 method_73189() { return position; }
}
