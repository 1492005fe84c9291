package apps.bkgonline;

import java.util.Comparator;
import java.util.Map;

import androidx.annotation.Nullable;
import com.google.common.base.Function;

/**
 * A comparator with additional methods for building derived orderings.
 */
public abstract class Ordering<T> implements Comparator<T> {

    /**
     * Returns an ordering based on an existing comparator instance, or the comparator itself if it
     * is already an {@code Ordering}.
     */
    public static <T> Ordering<T> from(Comparator<T> comparator) {
        // An Ordering is returned unwrapped, so from(from(c)) yields the same object as from(c).
        return (comparator instanceof Ordering)
                ? (Ordering<T>) comparator
                : new ComparatorOrdering<T>(comparator);
    }

    /**
     * Returns the ordering that uses the natural order of the values.
     */
    @SuppressWarnings("unchecked")
    public static <C extends Comparable> Ordering<C> natural() {
        // One shared instance serves every Comparable type. The cast through the raw type lets it
        // be returned as Ordering<C>.
        return (Ordering<C>) (Ordering) NaturalOrdering.INSTANCE;
    }

    /**
     * Returns a copy of {@code sortMe} sorted by this ordering.
     */
    public <E extends T> SortedIterableOrdering<E> sortedCopy(Iterable<E> sortMe) {
        return SortedIterableOrdering.sortedCopyOf(this, sortMe);
    }

    /**
     * Returns a new ordering on {@code F} which orders elements by first applying a function to them,
     * then comparing those results using {@code this}.
     */
    public <F> Ordering<F> onResultOf(Function<F, ? extends T> function) {
        return new ByFunctionOrdering<>(function, this);
    }

    /**
     * Returns an ordering of map entries that compares their keys using {@code this}.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public <T2 extends T> Ordering<Map.Entry<T2, ?>> byKey() {
        // The raw cast lets the key-extracting ordering be typed for entries with any value type.
        return (Ordering) onResultOf(EntryFunctions.keyFunction());
    }

    /**
     * Returns the reverse of this ordering.
     */
    public <S extends T> Ordering<S> reverse() {
        // Each call creates a new wrapper around this ordering.
        return new ReverseOrdering<>(this);
    }

    @Override
    public abstract int compare(@Nullable T a, @Nullable T b);
}
