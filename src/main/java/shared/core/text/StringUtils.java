package shared.core.text;

/**
 * Text helpers.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * True for null or a zero-length text.
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
