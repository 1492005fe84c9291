package apps.bkgonline;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Map that keeps up to {@link #maxArraySize} entries in a sorted list and the rest in a sorted
 * overflow map.
 */
public class SmallSortedMap extends AbstractMap {

    /**
     * The maximum size of {@link #arrayEntries}.
     */
    public final int maxArraySize;

    /**
     * Ordered list of entries. Starts as an empty immutable list and is replaced by an
     * {@link ArrayList} on the first insertion.
     */
    public List arrayEntries;

    /**
     * Entries that don't fit into {@link #arrayEntries}, sorted by key.
     */
    public Map overflowEntries;

    /**
     * Descending view of {@link #overflowEntries}.
     */
    public Map descendingOverflowEntries;

    /**
     * The {@link EntrySetView} instance, created lazily.
     */
    public volatile EntrySetView lazyEntrySet;

    /**
     * Indicates whether {@link #makeImmutable()} has been called.
     */
    public boolean isImmutable;

    // The marker argument is not used.
    public SmallSortedMap(final int arraySize, AccessMarker marker) {
        // Both containers start as shared empty placeholders. putEntry and ensureOverflow swap in
        // real containers on the first write, so a map that is never written allocates neither.
        this.maxArraySize = arraySize;
        this.arrayEntries = Collections.emptyList();
        this.overflowEntries = Collections.emptyMap();
        this.descendingOverflowEntries = Collections.emptyMap();
    }

    /**
     * Makes this instance immutable.
     */
    public void makeImmutable() {
        if (!isImmutable) {
            // Only the overflow maps are wrapped. The array list is left as is, and every mutator
            // goes through ensureMutable instead.
            overflowEntries = overflowEntries.isEmpty()
                    ? Collections.emptyMap() : Collections.unmodifiableMap(overflowEntries);
            descendingOverflowEntries =
                    descendingOverflowEntries.isEmpty()
                            ? Collections.emptyMap()
                            : Collections.unmodifiableMap(descendingOverflowEntries);
            isImmutable = true;
        }
    }

    /**
     * @return Whether {@link #makeImmutable()} has been called.
     */
    public final boolean isImmutable() {
        return isImmutable;
    }

    /**
     * @return The number of entries in the backing array.
     */
    public final int getArrayLength() {
        return arrayEntries.size();
    }

    /**
     * @return The map entry at position {@code index} in the array.
     */
    public final Map.Entry getArrayEntryAt(int index) {
        return (Map.Entry) arrayEntries.get(index);
    }

    /**
     * @return An iterable over the overflow entries.
     */
    public final Iterable getOverflowEntries() {
        return overflowEntries.isEmpty()
                ? EmptyIterables.emptyIterable() : overflowEntries.entrySet();
    }

    @Override
    public final int size() {
        return arrayEntries.size() + overflowEntries.size();
    }

    @Override
    public final Object get(final Object o) {
        // Keys must be Comparable; any other key fails here with a ClassCastException instead of
        // returning null.
        final Comparable key = (Comparable) o;
        final int index = binarySearchInArray(key);
        if (index >= 0) {
            return ((ArrayEntry) arrayEntries.get(index)).getValue();
        }
        return overflowEntries.get(key);
    }

    @Override
    public final Object put(final Object key, final Object value) {
        return putEntry((Comparable) key, value);
    }

    @Override
    public final Object remove(final Object o) {
        ensureMutable();
        final Comparable key = (Comparable) o;
        final int index = binarySearchInArray(key);
        if (index >= 0) {
            return removeEntryAt(index);
        }
        if (overflowEntries.isEmpty()) {
            return null;
        }
        return overflowEntries.remove(key);
    }

    /**
     * Puts the entry into the array, moving the last array entry into overflow when the array is
     * full, or directly into overflow when it sorts after the array.
     */
    public final Object putEntry(final Comparable key, final Object value) {
        ensureMutable();
        final int index = binarySearchInArray(key);
        if (index >= 0) {
            // Replace existing array entry.
            return ((ArrayEntry) arrayEntries.get(index)).setValue(value);
        }

        ensureMutable();
        // Replaces the immutable empty placeholder with a list sized for the full array. An
        // ArrayList that was emptied is kept.
        if (arrayEntries.isEmpty() && !(arrayEntries instanceof ArrayList)) {
            arrayEntries = new ArrayList(maxArraySize);
        }

        // Decodes the -(insertionPoint + 1) result of binarySearchInArray. For example, -3 gives
        // insertion point 2.
        final int insertionPoint = -(index + 1);
        // The insertion point is never above the array size, so this only happens when the array
        // is full and the key sorts after every array key.
        if (insertionPoint >= maxArraySize) {
            // Put directly in overflow.
            return ensureOverflow().put(key, value);
        }

        // Insert new Entry in array.
        if (arrayEntries.size() == maxArraySize) {
            // Shift the last array entry into overflow.
            final ArrayEntry lastEntryInArray =
                    (ArrayEntry) arrayEntries.remove(maxArraySize - 1);
            // The evicted entry holds the largest array key. This keeps every overflow key greater
            // than every array key, which removeEntryAt relies on when it refills the array.
            ensureOverflow().put(lastEntryInArray.key(), lastEntryInArray.getValue());
        }
        // The insertion comes after any eviction, so the array never grows past maxArraySize.
        arrayEntries.add(insertionPoint, new ArrayEntry(this, key, value));
        return null;
    }

    @Override
    public final void clear() {
        ensureMutable();
        // Only non-empty containers are cleared, so the shared empty placeholders are never
        // touched.
        if (!arrayEntries.isEmpty()) {
            arrayEntries.clear();
        }
        if (!overflowEntries.isEmpty()) {
            overflowEntries.clear();
        }
    }

    @Override
    public final boolean containsKey(final Object o) {
        final Comparable key = (Comparable) o;
        return binarySearchInArray(key) >= 0 || overflowEntries.containsKey(key);
    }

    @Override
    public final Set entrySet() {
        if (lazyEntrySet == null) {
            // There is no lock, so concurrent first calls may each build a view. The volatile
            // field only publishes whichever view is stored.
            lazyEntrySet = new EntrySetView(this, null);
        }
        return lazyEntrySet;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SmallSortedMap)) {
            // A map of another type falls back to the entry-by-entry comparison of AbstractMap.
            return super.equals(o);
        }

        final SmallSortedMap other = (SmallSortedMap) o;
        final int size = size();
        if (size != other.size()) {
            return false;
        }

        final int arrayLength = getArrayLength();
        if (arrayLength != other.getArrayLength()) {
            // The same mappings can be split differently between array and overflow, so whole
            // entry sets are compared.
            return entrySet().equals(other.entrySet());
        }
        for (int i = 0; i < arrayLength; i++) {
            if (!getArrayEntryAt(i).equals(other.getArrayEntryAt(i))) {
                return false;
            }
        }

        // Equal sizes and equal array lengths imply equal overflow sizes, so overflow is compared
        // only when it holds entries.
        if (arrayLength != size) {
            return overflowEntries.equals(other.overflowEntries);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Summing entry hashes keeps the result equal to the Map.hashCode of any equal map. The
        // overflow hash is already such a sum.
        int h = 0;
        final int listSize = getArrayLength();
        for (int i = 0; i < listSize; i++) {
            h += arrayEntries.get(i).hashCode();
        }
        if (overflowEntries.size() > 0) {
            h += overflowEntries.hashCode();
        }
        return h;
    }

    /**
     * Helper method that performs binary search to find a key's index within {@link #arrayEntries}.
     *
     * @return The non-negative index of the key if it exists or the negative index of the
     * insertion point into {@link #arrayEntries} if the field does not exist. (See
     * {@link java.util.Arrays#binarySearch}).
     */
    public final int binarySearchInArray(final Comparable key) {
        int left = 0;
        int right = arrayEntries.size() - 1;

        // Optimization: For the common case in which entries are added in ascending order, first
        // check to see if it can be just appended to the end of the array.
        if (right >= 0) {
            // Checking the last entry first makes ascending inserts cost one comparison. For
            // example, with keys 1 and 2, key 5 returns -(1 + 2) = -3, which is insertion point 2.
            final int cmp = key.compareTo(((ArrayEntry) arrayEntries.get(right)).key());
            if (cmp > 0) {
                return -(right + 2); // Insert point is after "right".
            } else if (cmp == 0) {
                return right;
            }
        }

        // Perform regular binary search.
        while (left <= right) {
            final int mid = (left + right) / 2;
            final int cmp = key.compareTo(((ArrayEntry) arrayEntries.get(mid)).key());
            if (cmp < 0) {
                right = mid - 1;
            } else if (cmp > 0) {
                left = mid + 1;
            } else {
                return mid;
            }
        }
        // left is now the insertion point. Encoding it as -(left + 1) keeps an insertion at 0
        // distinct from a match at index 0.
        return -(left + 1);
    }

    /**
     * Helper method to ensure that this map is mutable.
     */
    public final void ensureMutable() {
        if (isImmutable) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Removes the array entry at {@code index} and moves the first overflow entry, if any, into
     * the array.
     */
    public final Object removeEntryAt(final int index) {
        ensureMutable();

        final Object removed = ((ArrayEntry) arrayEntries.remove(index)).getValue();

        // Shift the first entry, if there is one, from overflow to the array.
        if (!overflowEntries.isEmpty()) {
            // The first TreeMap entry holds the smallest overflow key, which sorts after all
            // remaining array keys. It can therefore be appended without a search.
            final Iterator iterator = ensureOverflow().entrySet().iterator();
            final Map.Entry next = (Map.Entry) iterator.next();
            arrayEntries.add(new ArrayEntry(this, (Comparable) next.getKey(), next.getValue()));
            iterator.remove();
        }

        return removed;
    }

    /**
     * Returns the overflow map, replacing the empty placeholder with a {@link TreeMap} (and its
     * descending view) first.
     */
    public final SortedMap ensureOverflow() {
        ensureMutable();
        // The instanceof test keeps a TreeMap that was emptied, so the descending view stays tied
        // to the live map.
        if (overflowEntries.isEmpty() && !(overflowEntries instanceof TreeMap)) {
            overflowEntries = new TreeMap();
            descendingOverflowEntries = ((TreeMap) overflowEntries).descendingMap();
        }
        return (SortedMap) overflowEntries;
    }
}
