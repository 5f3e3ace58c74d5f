package nn.nexora.hud.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Reads what PacketWriter writes; every malformed or missing byte is a ProtocolException. */
public final class PacketReader {
    private final byte[] data;
    private int position;
    private final int end;

    public PacketReader(byte[] data) {
        this(data, 0, data.length);
    }

    private PacketReader(byte[] data, int position, int end) {
        this.data = data;
        this.position = position;
        this.end = end;
    }

    public int intValue() throws ProtocolException {
        // Java evaluates the operands left to right, so the first byte read is the most
        // significant.
        return (next() << 24) | (next() << 16) | (next() << 8) | next();
    }

    public long longValue() throws ProtocolException {
        // The low half is masked so that its sign does not fill the high 32 bits.
        return ((long) intValue() << 32) | (intValue() & 0xFFFFFFFFL);
    }

    public float floatValue() throws ProtocolException {
        return Float.intBitsToFloat(intValue());
    }

    public double doubleValue() throws ProtocolException {
        return Double.longBitsToDouble(longValue());
    }

    public boolean bool() throws ProtocolException {
        int value = next();
        // Only 0 and 1 are accepted, so each boolean has a single encoding.
        if (value > 1) throw new ProtocolException("invalid boolean " + value);
        return value == 1;
    }

    public int varInt() throws ProtocolException {
        int value = 0;
        // Five groups of seven bits cover all 32; a sixth continuation byte is an error.
        for (int shift = 0; shift < 35; shift += 7) {
            int part = next();
            value |= (part & 0x7F) << shift;
            if ((part & 0x80) == 0) return value;
        }
        throw new ProtocolException("varInt longer than 5 bytes");
    }

    public int signedInt() throws ProtocolException {
        int value = varInt();
        // Undoes the zig-zag: 1 gives -1, 2 gives 1, 3 gives -2.
        return (value >>> 1) ^ -(value & 1);
    }

    /** The maximum counts UTF-16 chars, which take at most three UTF-8 bytes each. */
    public String string(int maximum) throws ProtocolException {
        // The byte length is checked against three bytes per char before decoding, and the char
        // count after. With maximum 16, up to 48 bytes are read. 3L keeps the product from
        // overflowing an int.
        int length = length(3L * maximum, "string");
        String value;
        try {
            // A fresh decoder reports malformed input instead of replacing it, so bad UTF-8 is an
            // error.
            value = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data, position, length)).toString();
        } catch (CharacterCodingException exception) {
            throw new ProtocolException("malformed UTF-8 string", exception);
        }
        position += length;
        if (value.length() > maximum) throw new ProtocolException("string longer than " + maximum);
        return value;
    }

    public byte[] byteArray(int maximum) throws ProtocolException {
        int length = length(maximum, "byte array");
        position += length;
        // A copy, so the result shares nothing with the packet buffer.
        return Arrays.copyOfRange(data, position - length, position);
    }

    /** A reader over exactly the next length-prefixed body; this reader moves past it. */
    public PacketReader frame(int maximum) throws ProtocolException {
        int length = length(maximum, "frame");
        position += length;
        // The sub-reader shares the array but stops at its own end, so its requireEnd checks that
        // the body was read exactly.
        return new PacketReader(data, position - length, position);
    }

    public <E extends Enum<E>> E enumValue(E[] values, String name) throws ProtocolException {
        int ordinal = varInt();
        if (ordinal < 0 || ordinal >= values.length) throw new ProtocolException("invalid " + name + " " + ordinal);
        return values[ordinal];
    }

    public void requireEnd() throws ProtocolException {
        if (position != end) throw new ProtocolException((end - position) + " trailing bytes");
    }

    private int length(long maximum, String name) throws ProtocolException {
        int length = varInt();
        // A five-byte varInt can be negative, which is rejected here.
        if (length < 0 || length > maximum) throw new ProtocolException(name + " length " + length + " out of range");
        // Compared against end - position, so a large length cannot overflow position + length.
        if (length > end - position) throw new ProtocolException(name + " runs past the end");
        return length;
    }

    private int next() throws ProtocolException {
        if (position >= end) throw new ProtocolException("unexpected end of packet");
        // The mask makes the byte unsigned, 0 to 255.
        return data[position++] & 0xFF;
    }
}
