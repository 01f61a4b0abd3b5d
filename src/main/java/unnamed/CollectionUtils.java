/*
 * List helpers that copy a suffix or a prefix into a new ArrayList, plus a plain membership test.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** All but the first n elements. */
    public static <T> List<T> skip(int n, List<? extends T> list) {
        // An n past the size clamps to an empty result, e.g. skip(5, [a, b, c]) gives []; a
        // negative n makes subList throw.
        return new ArrayList<>(list.subList(Math.min(n, list.size()), list.size()));
    }

    /** At most the first n elements. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static List limitTo(int n, Iterable<?> values) {
        List list = new ArrayList<>();
        for (Object value : values) {
            // Iteration stops once n elements are taken, so an n of zero or less yields an empty
            // list.
            if (list.size() >= n) break;
            list.add(value);
        }
        return list;
    }

    public static boolean contains(Collection<?> values, Object value) {
        return values.contains(value);
    }
}
