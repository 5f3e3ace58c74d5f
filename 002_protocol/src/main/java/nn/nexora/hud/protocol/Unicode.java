package nn.nexora.hud.protocol;

/** Checks that strings survive the trip through UTF-8 unchanged. */
public final class Unicode {
    private Unicode() {
    }

    /** Returns the value, or refuses it when it holds a surrogate that is not part of a pair. */
    public static String requireWellFormed(String value, String name) {
        // A null value throws NullPointerException here.
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            // A high surrogate directly followed by a low one is a pair, so both chars are
            // skipped.
            if (Character.isHighSurrogate(current) && index + 1 < value.length()
                    && Character.isLowSurrogate(value.charAt(index + 1))) {
                index++;
            } else if (Character.isSurrogate(current)) {
                // Reached by a lone low surrogate, or by a high one at the end or before a non-low
                // char.
                throw new IllegalArgumentException(name + " has an unpaired surrogate");
            }
        }
        return value;
    }
}
