// Stand-in for the host (Minecraft client): a byte buffer with a read and a write index.
package net.minecraft;
import java.util.Arrays;

public class class_9129 {
    private byte[] data;
    private int reader;
    private int writer;

    public class_9129() { data = new byte[64]; }

    public class_9129(byte[] bytes) {
        data = bytes.clone();
        writer = bytes.length;
    }

    public int readableBytes() { return writer - reader; }

    /** Reads exactly target.length bytes. */
    public class_9129 method_52979(byte[] target) {
        if (target.length > readableBytes()) throw new IndexOutOfBoundsException("only " + readableBytes() + " bytes readable");
        System.arraycopy(data, reader, target, 0, target.length);
        reader += target.length;
        return this;
    }

    /**
     * Grows without limit, while Netty buffers throw once a write would pass their maximum
     * capacity.
     */
    public class_9129 method_52983(byte[] source) {
        if (writer + source.length > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writer + source.length));
        System.arraycopy(source, 0, data, writer, source.length);
        writer += source.length;
        return this;
    }

    public byte[] readable() { return Arrays.copyOfRange(data, reader, writer); }
}
