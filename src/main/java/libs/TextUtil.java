/*
 * Tests whether a string is null or has no characters.
 */
package libs;

/**
 * Helpers for strings.
 */
public final class TextUtil {

    private TextUtil() {
    }

    /**
     * Returns whether the text is null or empty.
     */
    public static boolean isEmpty(String pText) {
        return pText == null || pText.length() == 0;
    }
}
