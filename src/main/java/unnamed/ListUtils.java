/*
 * Wraps the array as a fixed-size list that is backed by that array.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ListUtils {
    private ListUtils() {
    }

    public static <T> List<T> of(T[] values) {
        return Arrays.asList(values);
    }
}
