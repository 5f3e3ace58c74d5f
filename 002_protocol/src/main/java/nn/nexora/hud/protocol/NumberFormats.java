package nn.nexora.hud.protocol;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Formats NumberText values the same way on every machine. */
public final class NumberFormats {
    private NumberFormats() {
    }

    /**
     * Plain decimal notation with '.', no grouping and no exponent: the value rounded half up to
     * at most maximumFractionDigits and padded with zeros to at least minimumFractionDigits. The
     * value must be finite; a result that rounds to zero has no sign.
     */
    public static String format(double value, int minimumFractionDigits, int maximumFractionDigits) {
        // valueOf goes through Double.toString, so 0.1 rounds as 0.1 and not as its binary
        // expansion; a NaN or an infinity throws NumberFormatException. BigDecimal has no negative
        // zero, so -0.004 with two digits gives "0".
        BigDecimal rounded = BigDecimal.valueOf(value).setScale(maximumFractionDigits, RoundingMode.HALF_UP)
                .stripTrailingZeros();
        // stripTrailingZeros can leave a negative scale: 100 becomes 1E+2 with scale -2, and
        // setting scale 0 brings it back to "100". With 1.2, minimum 2 and maximum 3, the result
        // is "1.20".
        if (rounded.scale() < minimumFractionDigits) rounded = rounded.setScale(minimumFractionDigits);
        return rounded.toPlainString();
    }
}
