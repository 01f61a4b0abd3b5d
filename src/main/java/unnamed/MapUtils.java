package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Maps built from pairs, in the pairs' order, and key lookups.
 */
public final class MapUtils {
    private MapUtils() {
    }

    public static Map<String, Object> fromPairs(ValuePair... pairs) {
        Map<String, Object> map = new LinkedHashMap<>(pairs.length * 2);
        for (ValuePair pair : pairs) {
            map.put((String) pair.getFirst(), pair.getSecond());
        }
        return map;
    }

    /** The value of a key that the map holds; an absent key throws. */
    public static Object getValue(Object key, Map<?, ?> map) {
        if (!map.containsKey(key)) {
            throw new NoSuchElementException("Key " + key + " is missing in the map.");
        }
        return map.get(key);
    }

    public static Object lookup(Object key, Map<?, ?> map) {
        return map.get(key);
    }
}
