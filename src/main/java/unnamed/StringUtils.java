package unnamed;

public final class StringUtils {
    private StringUtils() {
    }

    /** Removes the prefix when the text starts with it. */
    public static String removePrefix(String text, String prefix) {
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }
}
