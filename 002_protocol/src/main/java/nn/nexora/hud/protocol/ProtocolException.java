package nn.nexora.hud.protocol;

/** A packet that cannot be encoded or decoded. */
public final class ProtocolException extends Exception {
    public ProtocolException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure; tests read its message along with this one.
     */
    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
