/*
 * Exercises PacketWriter and PacketReader one primitive at a time. Each value written is read
 * back, and its byte size is checked. Each reader must refuse, with a ProtocolException, input
 * that is short, longer than its limit, or not a legal value. The writer throws
 * IllegalArgumentException for values over its own limits.
 */
package nn.nexora.hud.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class PacketPrimitivesTest {
    private static byte[] write(Consumer<PacketWriter> body) {
        PacketWriter writer = new PacketWriter();
        body.accept(writer);
        return writer.toByteArray();
    }

    private static PacketReader reader(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int index = 0; index < bytes.length; index++) data[index] = (byte) bytes[index];
        return new PacketReader(data);
    }

    private static void refused(Executable read) {
        assertThrows(ProtocolException.class, read);
    }

    @Test
    void varIntsCarryTheWholeIntRange() throws ProtocolException {
        // Seven value bits per byte: 127 fits in one byte, 128 and 16_383 in two, 16_384 in three.
        // Negatives and MAX_VALUE need the full five.
        int[] values = {0, 127, 128, 16_383, 16_384, Integer.MAX_VALUE, Integer.MIN_VALUE, -1};
        int[] sizes = {1, 1, 2, 2, 3, 5, 5, 5};
        for (int index = 0; index < values.length; index++) {
            int value = values[index];
            byte[] bytes = write(writer -> writer.varInt(value));
            assertEquals(sizes[index], bytes.length);
            assertEquals(value, new PacketReader(bytes).varInt());
        }
        // Six bytes whose first five keep the continuation bit run longer than any int, and a lone
        // continuation byte ends too soon.
        refused(() -> reader(0x80, 0x80, 0x80, 0x80, 0x80, 0x01).varInt());
        refused(() -> reader(0x80).varInt());
    }

    @Test
    void signedIntsKeepSmallNegativesShort() throws ProtocolException {
        // Size follows magnitude, not sign: -1 and 1 take one byte, -30_000_000 takes four.
        int[] values = {0, -1, 1, -30_000_000, Integer.MIN_VALUE, Integer.MAX_VALUE};
        int[] sizes = {1, 1, 1, 4, 5, 5};
        for (int index = 0; index < values.length; index++) {
            int value = values[index];
            byte[] bytes = write(writer -> writer.signedInt(value));
            assertEquals(sizes[index], bytes.length);
            assertEquals(value, new PacketReader(bytes).signedInt());
        }
    }

    @Test
    void stringsCountUtf16CharsAndRefuseBadBytes() throws ProtocolException {
        // One char of two UTF-8 bytes and a surrogate pair of four: 3 chars, 6 bytes.
        String value = "\u00e9\ud83d\ude00";
        byte[] bytes = write(writer -> writer.string(value, 3));
        // The seventh byte is the length prefix. The limit 3 counts chars, so a limit of 2 is
        // refused by both writer and reader.
        assertEquals(7, bytes.length);
        assertEquals(value, new PacketReader(bytes).string(3));
        assertEquals("", new PacketReader(write(writer -> writer.string("", 0))).string(0));
        assertThrows(IllegalArgumentException.class, () -> write(writer -> writer.string(value, 2)));
        refused(() -> new PacketReader(bytes).string(2));
        // Truncated UTF-8, invalid UTF-8, a length of 5 with only one byte present, and a
        // five-byte varInt length of -1 are all refused.
        refused(() -> reader(1, 0xC3).string(4));
        refused(() -> reader(3, 0xED, 0xA0, 0x80).string(4));
        refused(() -> reader(5, 'a').string(8));
        refused(() -> reader(0xFF, 0xFF, 0xFF, 0xFF, 0x0F).string(8));
    }

    @Test
    void otherPrimitivesRefuseWhatTheyCannotHold() throws ProtocolException {
        // Four bytes read big-endian into one int.
        assertEquals(0x4E584844, reader('N', 'X', 'H', 'D').intValue());
        byte[] longs = write(writer -> {
            writer.longValue(Long.MIN_VALUE + 1);
            writer.doubleValue(-Double.MAX_VALUE);
            writer.floatValue(Float.MIN_VALUE);
        });
        PacketReader reader = new PacketReader(longs);
        assertEquals(Long.MIN_VALUE + 1, reader.longValue());
        assertEquals(-Double.MAX_VALUE, reader.doubleValue());
        assertEquals(Float.MIN_VALUE, reader.floatValue());
        reader.requireEnd();
        refused(() -> reader('N', 'X', 'H').intValue());
        // 2 is refused as a boolean byte.
        refused(() -> reader(2).bool());
        // A declared length over the given maximum is refused for arrays and frames. A frame of 4
        // within 30_000 still fails with only 3 bytes left.
        refused(() -> reader(3, 1, 2).byteArray(2));
        refused(() -> reader(4, 1, 2, 3, 4).frame(3));
        refused(() -> reader(4, 1, 2, 3).frame(30_000));
        // Ordinal 3 is past the Layer constants.
        refused(() -> reader(3).enumValue(Wire.Layer.values(), "layer"));
        refused(() -> reader(0).requireEnd());
        assertThrows(IllegalArgumentException.class, () -> write(writer -> writer.byteArray(new byte[3], 2)));
        // A frame reads its length and hands back a reader over just those bytes, so the outer
        // reader resumes at 9 after it.
        PacketReader outer = reader(2, 7, 8, 9);
        PacketReader frame = outer.frame(2);
        assertEquals(7, frame.varInt());
        assertEquals(8, frame.varInt());
        frame.requireEnd();
        assertEquals(9, outer.varInt());
        outer.requireEnd();
    }
}
