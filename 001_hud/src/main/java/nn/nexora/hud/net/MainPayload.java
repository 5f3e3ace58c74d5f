/*
 * Carries an opaque body of 1 to 30,000 bytes as a network payload. The constructor, decode and
 * encode each apply the same bound, and the record copies the array both on construction and on
 * access, so the stored array is never shared with callers.
 */
package nn.nexora.hud.net;

import java.util.Arrays;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record MainPayload(byte[] bytes) implements class_8710 {
    public static final class_8710.class_9154<MainPayload> TYPE = new class_8710.class_9154<>(class_2960.method_60655("nxhud", "main"));
    public static final class_9139<class_9129, MainPayload> CODEC = new class_9139<>() {
        public MainPayload decode(class_9129 buffer) {
            // Every readable byte becomes the body, so the wire form has no length prefix and the
            // payload must fill the rest of the buffer.
            var length = buffer.readableBytes();
            if (length < 1 || length > 30_000) {
                throw new IllegalArgumentException("invalid nxhud payload size");
            }
            var value = new byte[length];
            buffer.method_52979(value);
            return new MainPayload(value);
        }

        public void encode(class_9129 buffer, MainPayload payload) {
            if (payload.bytes.length < 1 || payload.bytes.length > 30_000) {
                throw new IllegalArgumentException("invalid nxhud payload size");
            }
            buffer.method_52983(payload.bytes);
        }
    };

    public MainPayload {
        if (bytes == null || bytes.length < 1 || bytes.length > 30_000) {
            throw new IllegalArgumentException("invalid nxhud payload size");
        }
        // The copy keeps later changes to the caller's array from reaching the record.
        bytes = Arrays.copyOf(bytes, bytes.length);
    }

    @Override
    public byte[] bytes() {
        // This copy is made on every call, which matters when the body is large.
        return Arrays.copyOf(bytes, bytes.length);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
