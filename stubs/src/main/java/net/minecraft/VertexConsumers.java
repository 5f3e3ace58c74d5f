// Stand-in for the host (Minecraft client): the frame's vertex consumer source (unnamed in the mod).
package net.minecraft;
public final class VertexConsumers {
    public class_4588 method_73477(class_1921 renderType) { return new class_4588(renderType.toString()); }
}
