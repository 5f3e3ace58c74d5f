import java.util.HexFormat;
import java.util.List;

import nn.nexora.hud.protocol.Command;
import nn.nexora.hud.protocol.Features;
import nn.nexora.hud.protocol.Message;
import nn.nexora.hud.protocol.PacketCodec;
import nn.nexora.hud.protocol.Protocol;
import nn.nexora.hud.protocol.Wire;

/**
 * What a server adapter sends when a player joins: the hello, then a reset batch that puts a text
 * element and shows a notification. Prints each packet as "packet HEX", the line the host program
 * reads, after checking that it decodes back to the same message.
 */
public final class AdapterExample {
    public static void main(String[] args) throws Exception {
        // The same session id goes into the hello and into every batch of the session.
        long session = 42;
        // Minimum and maximum are both Protocol.VERSION, so only that version can be negotiated.
        Message hello = new Message.ServerHello(session, Protocol.VERSION, Protocol.VERSION,
                Features.SCENE | Features.BATCHING | Features.NOTIFICATIONS, "example-adapter/1.0");
        Wire.Meta meta = new Wire.Meta("welcome", new Wire.Position(Wire.Anchor.TOP_CENTER, 0, 20, 0, Wire.Layer.BELOW_CHAT),
                new Wire.Animation(200, 200, 200, Wire.Easing.EASE_OUT_CUBIC), 0);
        Wire.Text text = new Wire.Text(meta, Wire.RichText.plain("Welcome to the server"), 0xFFFFFFFF, 1.5F, true, Wire.Align.CENTER);
        Wire.Notification notification = new Wire.Notification("example", "", Wire.Layer.ABOVE_CHAT,
                Wire.RichText.plain("Hello"), Wire.RichText.plain("Your quest has started."), 0xFF55FF55, 5_000,
                null, List.of(), 0);
        // Sequence 1 with reset set: the first batch after the hello replaces the whole scene.
        Message batch = new Message.Batch(session, 1, true,
                List.of(new Command.Put("example", text), new Command.Notify(notification)));
        for (Message message : List.of(hello, batch)) {
            byte[] packet = PacketCodec.encode(message);
            // Each packet is decoded again before it is printed, so a message the codec cannot
            // reproduce fails here instead of being printed.
            if (!PacketCodec.decode(packet).equals(message)) throw new IllegalStateException("round trip changed " + message);
            System.out.println("packet " + HexFormat.of().formatHex(packet));
        }
    }
}
