package unnamed;

/**
 * A pair of two values (Kotlin's Pair; Kotlin reads it as .first and .second).
 */
public class ValuePair {
    private final Object first;
    private final Object second;

    public ValuePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public Object getFirst() {
        return first;
    }

    public Object getSecond() {
        return second;
    }
}
