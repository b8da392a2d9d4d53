/*
 * Wraps libphonenumber with an unknown region, so every number must start with "+" and its dial
 * code. format and normalizePhone render a parsed number, isValidPhone checks it, and formatPhone
 * feeds typed characters through an as-you-type formatter.
 */
package lime.taxi.key.lib.utils;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Phone numbers in international form ("+" and the dial code), with libphonenumber.
 */
public final class PhoneFormatUtils {
    /**
     * One shared PhoneNumberUtil instance serves all calls.
     */
    private static final PhoneNumberUtil UTIL = PhoneNumberUtil.getInstance();
    /** Unknown region: numbers must carry their "+" and dial code. */
    private static final String NO_REGION = "ZZ";

    private PhoneFormatUtils() {
    }

    /** For display, e.g. "+79001234567" gives "+7 900 123-45-67"; unparsable input comes back as is. */
    public static String format(String phone) {
        // Null gives an empty string rather than throwing.
        if (phone == null)
            return "";
        try {
            return UTIL.format(UTIL.parse(phone, NO_REGION), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            return phone;
        }
    }

    /** Formats a number while it is typed (it may be incomplete); only "+" and digits count. */
    public static String formatPhone(String partial) {
        // A fresh formatter is made on each call, because it keeps state between digits.
        AsYouTypeFormatter formatter = UTIL.getAsYouTypeFormatter(NO_REGION);
        String result = "";
        for (char c : partial.toCharArray()) {
            // Each inputDigit returns the whole text so far, so the last one is the answer; input
            // with no digit or "+" gives "". partial must not be null.
            if (c == '+' || Character.isDigit(c))
                result = formatter.inputDigit(c);
        }
        return result;
    }

    public static boolean isValidPhone(String phone) {
        try {
            return UTIL.isValidNumber(UTIL.parse(phone, NO_REGION));
        } catch (NumberParseException e) {
            // Unparsable input is reported as invalid instead of throwing.
            return false;
        }
    }

    /** The number in E.164 form, e.g. "+79001234567". */
    public static String normalizePhone(String phone) throws NumberParseException {
        Phonenumber.PhoneNumber number = UTIL.parse(phone, NO_REGION);
        return UTIL.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    }
}
