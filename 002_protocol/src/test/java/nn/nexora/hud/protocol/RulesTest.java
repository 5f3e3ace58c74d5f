/*
 * Checks SequenceGuard through a run of batches, Protocol.negotiate against ranges around version
 * 1, NumberFormats on extreme and rounding cases, and Unicode on paired and unpaired surrogates.
 */
package nn.nexora.hud.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RulesTest {
    @Test
    void sequenceGuardAcceptsOnlyTheNextBatchOfTheWindow() {
        SequenceGuard guard = new SequenceGuard();
        // No reset has arrived yet, so the window is closed and the session stays 0.
        assertEquals(SequenceGuard.Result.RESYNC, guard.accept(5, 1, false));
        assertEquals(0, guard.sessionId());
        assertEquals(SequenceGuard.Result.ACCEPT, guard.accept(5, 10, true));
        assertEquals(SequenceGuard.Result.ACCEPT, guard.accept(5, 11, false));
        // Repeating 11 or going back to 3 is a duplicate. Skipping to 13, or switching session
        // without a reset, asks for a resync. None of these move the window from session 5,
        // sequence 11.
        assertEquals(SequenceGuard.Result.DUPLICATE, guard.accept(5, 11, false));
        assertEquals(SequenceGuard.Result.DUPLICATE, guard.accept(5, 3, false));
        assertEquals(SequenceGuard.Result.RESYNC, guard.accept(5, 13, false));
        assertEquals(SequenceGuard.Result.RESYNC, guard.accept(6, 12, false));
        assertEquals(5, guard.sessionId());
        assertEquals(11, guard.sequence());
        assertEquals(SequenceGuard.Result.ACCEPT, guard.accept(5, 12, false));
        // A reset opens any session at any sequence, even 0.
        assertEquals(SequenceGuard.Result.ACCEPT, guard.accept(6, 0, true));
        assertEquals(6, guard.sessionId());
        guard.reset();
        assertEquals(0, guard.sessionId());
        // After reset(), only a reset batch is accepted again.
        assertEquals(SequenceGuard.Result.RESYNC, guard.accept(6, 1, false));
    }

    @Test
    void negotiatePicksTheVersionSpokenHereWithinTheRange() {
        assertEquals(1, Protocol.negotiate(1, 1));
        assertEquals(1, Protocol.negotiate(1, 9));
        assertEquals(0, Protocol.negotiate(2, 9));
        // An inverted range contains nothing, so there is no version.
        assertEquals(0, Protocol.negotiate(1, 0));
        assertEquals(0, Protocol.negotiate(-3, 0));
    }

    @Test
    void numberFormatsStayPlainAndBounded() {
        // 323 chars: a minus, 309 integer digits, the point and 12 decimals.
        String largest = NumberFormats.format(-Double.MAX_VALUE, 12, 12);
        assertEquals(323, largest.length());
        assertTrue(largest.startsWith("-17976931348623157") && largest.endsWith("0.000000000000"), largest);
        // Negative zero, and values that round to zero, lose their sign.
        assertEquals("0", NumberFormats.format(-0.0, 0, 2));
        assertEquals("0.00", NumberFormats.format(-0.004, 2, 2));
        // No scientific notation: tiny values print in full up to 12 decimals, with trailing zeros
        // trimmed down to the minimum.
        assertEquals("0.0000001", NumberFormats.format(1e-7, 0, 12));
        assertEquals("0.000000000000", NumberFormats.format(Double.MIN_VALUE, 12, 12));
        assertEquals("1.50", NumberFormats.format(1.5, 2, 4));
        // 0.125 is exact in binary, so 0.13 shows that a tie rounds up here rather than to even.
        assertEquals("0.13", NumberFormats.format(0.125, 0, 2));
        assertEquals("12000000000000000000000", NumberFormats.format(1.2e22, 0, 3));
    }

    @Test
    void unicodeRefusesUnpairedSurrogates() {
        String pair = "a\ud83d\ude00";
        // Valid input comes back as the same instance.
        assertSame(pair, Unicode.requireWellFormed(pair, "text"));
        // A lone high surrogate, a low one first, and a high followed by a plain char.
        for (String bad : new String[] {"\ud83d", "\ude00a", "\ud83da"}) {
            IllegalArgumentException exception = assertThrows(IllegalArgumentException.class,
                    () -> Unicode.requireWellFormed(bad, "title"));
            assertTrue(exception.getMessage().contains("title"));
        }
    }
}
