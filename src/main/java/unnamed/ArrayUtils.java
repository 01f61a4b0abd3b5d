/*
 * Static helpers that turn an object array into a list or an insertion-ordered set, and join a
 * byte array into text through a per-byte transform.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static <T> List<T> listOf(T[] values) {
        return ListUtils.of(values);
    }

    public static <T> Set<T> toSet(T[] values) {
        // First-seen order is kept and duplicates collapse to one entry.
        return new LinkedHashSet<>(ListUtils.of(values));
    }

    /** Joins the transformed bytes with no separator. */
    public static String joinToString(byte[] bytes, ByteHexTransform transform) {
        StringBuilder text = new StringBuilder();
        // An empty array yields the empty string.
        for (byte b : bytes) {
            text.append(transform.invoke(b));
        }
        return text.toString();
    }
}
