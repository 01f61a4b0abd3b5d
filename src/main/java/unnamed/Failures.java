/*
 * checkFailed throws IllegalStateException and requireFailed throws IllegalArgumentException, each
 * carrying the message, so neither returns normally.
 */
package unnamed;

/** Kotlin's check and require failures. */
public final class Failures {
    private Failures() {
    }

    public static void checkFailed(String message) {
        throw new IllegalStateException(message);
    }

    public static void requireFailed(String message) {
        throw new IllegalArgumentException(message);
    }
}
