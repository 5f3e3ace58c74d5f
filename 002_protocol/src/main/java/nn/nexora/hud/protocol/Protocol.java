package nn.nexora.hud.protocol;

/** Protocol versions this library speaks. */
public final class Protocol {
    /** The one protocol version of this library; a server offers a range that contains it. */
    public static final int VERSION = 1;

    private Protocol() {
    }

    /**
     * The highest version spoken here within the server's range minimum..maximum, or 0 when there
     * is none.
     */
    public static int negotiate(int minimum, int maximum) {
        // With VERSION 1, a range of 1..9 gives 1, while 2..9 or the inverted 1..0 gives 0.
        return minimum <= VERSION && VERSION <= maximum ? VERSION : 0;
    }
}
