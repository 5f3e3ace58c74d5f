// Stand-in for the host (Minecraft client): a projection matrix buffer.
package net.minecraft;
public class class_11278 implements AutoCloseable {
    public class_11278(String name, float near, float far, boolean invertY) { }

    @Override public void close() { }
}
