/*
 * Builds the money formatting the UI uses to print amounts, with US decimal symbols and a space as
 * the thousands separator; one Money instance is made per Formatters and reached through its
 * public field.
 */
package lime.taxi.common.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Display formatters for values shown in the UI.
 */
public class Formatters {
    public final Money money = new Money();

    /**
     * Money amounts: thousands grouped by a space, at most two decimals ("1 234.5").
     */
    public static class Money {
        private final DecimalFormat amountFormat;
        private final DecimalFormat nominalFormat;

        Money() {
            // US symbols fix the decimal point as '.' whatever the device locale; DecimalFormat
            // rounds half-even, so 1234.567 prints as "1 234.57" and nominal 2.5 as "2".
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
            symbols.setGroupingSeparator(' ');
            amountFormat = new DecimalFormat("#,##0.##", symbols);
            nominalFormat = new DecimalFormat("#,##0", symbols);
        }

        public String format(double amount) {
            return amountFormat.format(amount);
        }

        /**
         * A coupon nominal, shown as a whole amount.
         */
        public String formatNominal(double nominal) {
            return nominalFormat.format(nominal);
        }
    }
}
