package unnamed;

public final class StringUtils {
    private StringUtils() {
    }

    /** Removes the prefix when the text starts with it. */
    public static String q(String text, String prefix) {
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    public static String y(int n, String text) {
        return StringOps.take(n, text);
    }
}
