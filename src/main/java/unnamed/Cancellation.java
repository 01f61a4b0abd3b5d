/*
 * Throws a CancellationException carrying the given message, so raise never returns normally.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class Cancellation {
    private Cancellation() {
    }

    public static void raise(String message) {
        throw new CancellationException(message);
    }
}
