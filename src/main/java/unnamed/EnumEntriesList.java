/*
 * Presents an enum's value array as a fixed-size, random-access list that reads straight from the
 * stored array.
 */
package unnamed;

import java.util.AbstractList;
import java.util.RandomAccess;

public final class EnumEntriesList<E> extends AbstractList<E> implements EnumEntries<E>, RandomAccess {
    private final E[] values;

    public EnumEntriesList(E[] values) {
        this.values = values;
    }

    @Override
    public E get(int index) {
        // An out-of-range index throws ArrayIndexOutOfBoundsException from the array.
        return values[index];
    }

    @Override
    public int size() {
        return values.length;
    }
}
