package unnamed;

import java.util.List;

/** The read-only list of an enum's values. */
public interface EnumEntries<E> extends List<E> {
}
