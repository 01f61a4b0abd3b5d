package unnamed;

/** Kotlin's require failure, as Kotlin code calls it. */
public final class Errors {
    private Errors() {
    }

    public static void fail(String message) {
        Failures.requireFailed(message);
    }
}
