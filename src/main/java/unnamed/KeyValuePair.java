package unnamed;

/**
 * The same pair under the name that map builders use.
 */
public final class KeyValuePair extends ValuePair {
    public KeyValuePair(Object first, Object second) {
        super(first, second);
    }
}
