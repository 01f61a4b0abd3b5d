package unnamed;

public final class StringPrefixChecks {
    private StringPrefixChecks() {
    }

    public static boolean f(String text, String prefix, boolean ignoreCase) {
        return StringChecks.startsWith(text, prefix, ignoreCase);
    }
}
