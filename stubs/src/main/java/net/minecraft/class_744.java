// Stand-in for the host (Minecraft client): player input: the held keys and the movement vector.
package net.minecraft;
public class class_744 {
    public class_10185 field_54155 = new class_10185(false, false, false, false, false, false, false);
    public class_241 field_55868 = class_241.field_1340;
}
