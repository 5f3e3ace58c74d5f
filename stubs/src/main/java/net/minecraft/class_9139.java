// Stand-in for the host (Minecraft client): a codec between a buffer and a value.
package net.minecraft;
public interface class_9139<B, V> {
    V decode(B buffer);

    void encode(B buffer, V value);
}
