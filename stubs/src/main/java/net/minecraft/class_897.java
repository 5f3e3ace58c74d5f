// Stand-in for the host (Minecraft client): an entity renderer.
package net.minecraft;
public class class_897<T, S> {
    /** The render offset for the state. */
    public class_243 method_23169(S state) { return class_243.field_1353; }
}
