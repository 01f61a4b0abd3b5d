/*
 * Throws IllegalStateException with the message, through Failures.checkFailed.
 */
package unnamed;

/** Kotlin's error(message). */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void error(String message) {
        Failures.checkFailed(message);
    }
}
