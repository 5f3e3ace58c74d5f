package nn.nexora.hud.protocol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/** Appends big-endian primitives, varInts and length-prefixed values; the mirror of PacketReader. */
public final class PacketWriter {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void intValue(int value) {
        // write keeps only the low eight bits, so the shifts need no mask.
        bytes.write(value >>> 24);
        bytes.write(value >>> 16);
        bytes.write(value >>> 8);
        bytes.write(value);
    }

    public void longValue(long value) {
        intValue((int) (value >>> 32));
        intValue((int) value);
    }

    public void floatValue(float value) {
        // Raw bits keep the exact NaN pattern, so the reader gets back the same bits.
        intValue(Float.floatToRawIntBits(value));
    }

    public void doubleValue(double value) {
        longValue(Double.doubleToRawLongBits(value));
    }

    public void bool(boolean value) {
        bytes.write(value ? 1 : 0);
    }

    /** Seven bits per byte, low group first; negative values take five bytes. */
    public void varInt(int value) {
        // The unsigned shift lets negative values end after five bytes instead of looping on the
        // sign.
        while ((value & ~0x7F) != 0) {
            bytes.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        bytes.write(value);
    }

    /** Zig-zag encoding, so small negative values stay short. */
    public void signedInt(int value) {
        // 0 becomes 0, -1 becomes 1, 1 becomes 2, -2 becomes 3.
        varInt((value << 1) ^ (value >> 31));
    }

    /** UTF-8 with a byte-length prefix; the maximum counts UTF-16 chars. */
    public void string(String value, int maximum) {
        if (value.length() > maximum) throw new IllegalArgumentException("string longer than " + maximum);
        // A string of n chars is at most 3n UTF-8 bytes, which fits the limit PacketReader.string
        // places on it.
        byteArray(value.getBytes(StandardCharsets.UTF_8), Integer.MAX_VALUE);
    }

    public void byteArray(byte[] value, int maximum) {
        if (value.length > maximum) throw new IllegalArgumentException("byte array longer than " + maximum);
        varInt(value.length);
        bytes.writeBytes(value);
    }

    /** Writes what the body writes, prefixed with its length. */
    public void frame(Consumer<PacketWriter> body) {
        // The body goes into its own writer first, because its length has to be written before it.
        PacketWriter frame = new PacketWriter();
        body.accept(frame);
        byteArray(frame.toByteArray(), Integer.MAX_VALUE);
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
