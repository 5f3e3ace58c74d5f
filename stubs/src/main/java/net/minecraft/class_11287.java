// Stand-in for the host (Minecraft client): a uniform value.
package net.minecraft;
public interface class_11287 {
    record class_11288(float value) implements class_11287 { }
}
