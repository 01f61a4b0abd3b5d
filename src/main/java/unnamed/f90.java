package unnamed;

import kotlin.UninitializedPropertyAccessException;

public final class f90 {
    private f90() {
    }

    /** Null-safe equality. */
    public static boolean a(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /** Kotlin's failure for a lateinit property read before it was set. */
    public static void e(String name) {
        throw new UninitializedPropertyAccessException("lateinit property " + name + " has not been initialized");
    }
}
