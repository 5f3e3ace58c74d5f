// Stand-in for the host (Minecraft client): a living entity renderer with its model.
package net.minecraft;
public class class_922<T, S, M> extends class_897<T, S> {
    private final M model;

    public class_922(M model) { this.model = model; }

    public M method_4038() { return model; }
}
