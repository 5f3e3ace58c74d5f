package nn.nexora.hud.protocol;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Every packet body, in both directions. Components are in wire order. */
public sealed interface Message permits Message.ServerHello, Message.ClientHello, Message.Batch, Message.Action,
        Message.Resync, Message.PlayerPress, Message.ObjectAction, Message.SkinAssetRequest,
        Message.SkinAssetChunk, Message.SkinAssetError, Message.SkinStatus {

    /** Server to client: the protocol range and capabilities the server offers. */
    record ServerHello(long sessionId, int minimumVersion, int maximumVersion, long capabilities,
                       String adapterVersion) implements Message {
    }

    /** Client to server: the negotiated version and the capabilities the client accepts. */
    record ClientHello(long sessionId, int protocolVersion, long capabilities, String clientVersion) implements Message {
    }

    /** Server to client: commands applied together; a reset batch replaces the whole scene. */
    record Batch(long sessionId, long sequence, boolean reset, List<Command> commands) implements Message {
        public Batch {
            // copyOf freezes the list and rejects null elements, so a batch cannot change after it
            // is built or encoded.
            commands = List.copyOf(commands);
        }
    }

    /** Client to server: a click on an action button. */
    record Action(long sessionId, String namespace, Wire.ClickSource source, String containerId, String buttonId,
                  long revision, int mouseButton) implements Message {
    }

    /** Client to server: the client dropped its scene and waits for a reset batch. */
    record Resync(long sessionId, long lastSequence) implements Message {
    }

    /** Client to server: a captured key press. */
    record PlayerPress(long sessionId, int keyCode, int scanCode, int modifiers,
                       Wire.PressAction action) implements Message {
    }

    /** Client to server: the player hovered, left or pressed an interactive object. */
    record ObjectAction(long sessionId, String namespace, String id, Wire.ObjectAction action) implements Message {
    }

    /** Client to server: asks for the bytes of a skin texture. */
    record SkinAssetRequest(long sessionId, String sha256) implements Message {
    }

    /** Server to client: part of a skin texture, at offset of totalBytes. */
    record SkinAssetChunk(long sessionId, String sha256, int totalBytes, int offset, byte[] bytes) implements Message {
        public SkinAssetChunk {
            // The array is cloned so later writes to the caller's array cannot change the message.
            bytes = bytes.clone();
        }

        /** Compares the bytes by content, so decoded chunks equal the ones encoded. */
        @Override
        public boolean equals(Object other) {
            // Record equality would compare the array by identity, so the bytes are compared here
            // by content.
            return other instanceof SkinAssetChunk chunk && sessionId == chunk.sessionId && sha256.equals(chunk.sha256)
                    && totalBytes == chunk.totalBytes && offset == chunk.offset && Arrays.equals(bytes, chunk.bytes);
        }

        @Override
        public int hashCode() {
            // Hashes the array's content so that equal chunks have equal hashes.
            return Objects.hash(sessionId, sha256, totalBytes, offset, Arrays.hashCode(bytes));
        }
    }

    /** Server to client: a skin texture cannot be sent. */
    record SkinAssetError(long sessionId, String sha256, String reason) implements Message {
    }

    /** Client to server: whether a player's skin is ready to show. */
    record SkinStatus(long sessionId, String namespace, UUID playerId, String sha256, boolean ready,
                      String reason) implements Message {
    }
}
