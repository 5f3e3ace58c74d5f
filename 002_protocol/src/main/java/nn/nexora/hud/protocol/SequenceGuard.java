package nn.nexora.hud.protocol;

/**
 * Orders the batches of one session. A reset batch opens the window; after it each batch must
 * carry the next sequence number.
 */
public final class SequenceGuard {
    private boolean open;
    private long sessionId;
    private long sequence;

    public enum Result {ACCEPT, DUPLICATE, RESYNC}

    /** Decides on one batch; only an accepted batch moves the window. */
    public Result accept(long sessionId, long sequence, boolean reset) {
        // A reset batch is accepted from any state and starts the window at its own session and
        // number.
        if (!reset) {
            if (!open || sessionId != this.sessionId) return Result.RESYNC;
            // A number at or below the last accepted one is a repeat; a gap means batches were
            // lost.
            if (sequence != this.sequence + 1) return sequence <= this.sequence ? Result.DUPLICATE : Result.RESYNC;
        }
        open = true;
        this.sessionId = sessionId;
        this.sequence = sequence;
        return Result.ACCEPT;
    }

    /** The session of the window, 0 when none is open. */
    public long sessionId() {
        return sessionId;
    }

    /** The last accepted sequence number. */
    public long sequence() {
        return sequence;
    }

    public void reset() {
        open = false;
        // 0 is what sessionId() reports while no window is open.
        sessionId = 0;
        sequence = 0;
    }
}
