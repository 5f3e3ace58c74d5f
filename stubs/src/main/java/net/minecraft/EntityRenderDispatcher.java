// Stand-in for the host (Minecraft client): the entity renderers (unnamed in the mod); none here draws a model.
package net.minecraft;
public class EntityRenderDispatcher {
    public class_897<?, ?> method_3953(class_1297 entity) { return new class_897<>(); }

    public class_10017 method_72977(class_1297 entity, float partialTick) { return new class_10017(); }
}
