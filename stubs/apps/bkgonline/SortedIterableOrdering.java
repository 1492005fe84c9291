// Stand-in for the sorted list that Guava's Ordering.sortedCopy returns, under the type name Ordering uses.
package apps.bkgonline;

import java.util.ArrayList;
import java.util.Comparator;

public final class SortedIterableOrdering<E> extends ArrayList<E> {
    /** Returns a new list of the items, sorted by the ordering; the items themselves are left as they are. */
    public static <E> SortedIterableOrdering<E> sortedCopyOf(Comparator<? super E> ordering, Iterable<E> items) {
        SortedIterableOrdering<E> copy = new SortedIterableOrdering<>();
        for (E item : items) {
            copy.add(item);
        }
        copy.sort(ordering);
        return copy;
    }
}
