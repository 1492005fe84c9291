/*
 * Keeps a growable list of primitive longs in an array plus a size, where only the first size
 * slots are live. Boxed List methods unbox to or box from Long around the primitive storage. Every
 * mutator calls the inherited ensureMutable first; add at an index, addAll, remove and removeRange
 * also bump modCount. EMPTY is a shared zero-capacity instance made immutable at class load.
 */
package apps.bkgonline;

import java.util.Arrays;
import java.util.Collection;
import java.util.RandomAccess;

public final class LongArrayList extends AbstractGrowableList implements RandomAccess, CopyableList, GrowableList {
    /**
     * Frozen by makeImmutable in the static block, so emptyList returns this one shared instance.
     */
    public static final LongArrayList EMPTY = new LongArrayList(new long[0], 0);
    /**
     * Capacity may exceed size; slots from size onward hold stale or zero values and are never
     * read by the list methods.
     */
    public long[] array;
    public int size;

    static {
        EMPTY.makeImmutable();
    }

    public static LongArrayList emptyList() {
        return EMPTY;
    }

    /**
     * Starts with room for 10 elements.
     */
    public LongArrayList() {
        this(new long[10], 0);
    }

    /**
     * Keeps the given array itself, not a copy, so writes through the list and through the
     * caller's reference reach the same array.
     */
    public LongArrayList(long[] array, int size) {
        this.array = array;
        this.size = size;
    }

    /**
     * Copies into a new array of the requested capacity; asking for less than size throws
     * IllegalArgumentException, so no live element is cut off.
     */
    @Override
    public final CopyableList mutableCopyWithCapacity(int capacity) {
        if (capacity >= this.size) {
            return new LongArrayList(Arrays.copyOf(this.array, capacity), this.size);
        }
        throw new IllegalArgumentException();
    }

    /**
     * Against another LongArrayList, only the live elements are compared, so equal contents with
     * different capacities are equal; other objects go to the superclass comparison.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LongArrayList)) {
            return super.equals(obj);
        }
        LongArrayList longArrayList = (LongArrayList) obj;
        if (this.size != longArrayList.size) {
            return false;
        }
        long[] otherArray = longArrayList.array;
        for (int i = 0; i < this.size; i++) {
            if (this.array[i] != otherArray[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Folds each live element's Internal.hashLong into a 31-based hash starting from 1, so spare
     * capacity never affects it.
     */
    @Override
    public final int hashCode() {
        int result = 1;
        for (int i = 0; i < this.size; i++) {
            result = (result * 31) + Internal.hashLong(this.array[i]);
        }
        return result;
    }

    /**
     * Grows only when full, to length*3/2+1 slots: 10 becomes 16, and 16 becomes 25.
     */
    public final void addLong(long value) {
        ensureMutable();
        int length = this.size;
        long[] current = this.array;
        if (length == current.length) {
            long[] grown = new long[(((length * 3) / 2) + 1)];
            System.arraycopy(current, 0, grown, 0, length);
            this.array = grown;
        }
        long[] target = this.array;
        int index = this.size;
        this.size = index + 1;
        target[index] = value;
    }

    @Override
    public final int size() {
        return this.size;
    }

    /**
     * Unboxes before adding, so a null or non-Long argument throws instead of being stored.
     */
    @Override
    public final boolean add(Object obj) {
        addLong(((Long) obj).longValue());
        return true;
    }

    @Override
    public final boolean contains(Object obj) {
        return indexOf(obj) != -1;
    }

    @Override
    public final Object get(int i) {
        return Long.valueOf(getLong(i));
    }

    @Override
    public final long getLong(int i) {
        ensureIndexInRange(i);
        return this.array[i];
    }

    /**
     * Only a Long argument can match; an Integer 5 returns -1 even when 5L is stored.
     */
    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof Long)) {
            return -1;
        }
        long longValue = ((Long) obj).longValue();
        int length = this.size;
        for (int i = 0; i < length; i++) {
            if (this.array[i] == longValue) {
                return i;
            }
        }
        return -1;
    }

    public final String makeOutOfBoundsMessage(int i) {
        return "Index:" + i + ", Size:" + this.size;
    }

    public final void ensureIndexInRange(int i) {
        if (i < 0 || i >= this.size) {
            throw new IndexOutOfBoundsException(makeOutOfBoundsMessage(i));
        }
    }

    /**
     * Allows index == size, which appends. With spare capacity the tail shifts right in place;
     * when full, the head and tail are copied into a length*3/2+1 array around a gap at i.
     */
    @Override
    public final void add(int i, Object obj) {
        long longValue = ((Long) obj).longValue();
        ensureMutable();
        if (i < 0 || i > this.size) {
            throw new IndexOutOfBoundsException(makeOutOfBoundsMessage(i));
        }
        int length = this.size;
        if (length < this.array.length) {
            long[] current = this.array;
            System.arraycopy(current, i, current, i + 1, length - i);
        } else {
            long[] grown = new long[(((length * 3) / 2) + 1)];
            System.arraycopy(this.array, 0, grown, 0, i);
            System.arraycopy(this.array, i, grown, i + 1, this.size - i);
            this.array = grown;
        }
        this.array[i] = longValue;
        this.size++;
        this.modCount++;
    }

    /**
     * A LongArrayList argument is appended with one array copy, and an empty one returns false
     * without bumping modCount. The array grows to exactly the new size, so size 8 and capacity 10
     * plus 5 elements gives capacity 13. A total above Integer.MAX_VALUE throws OutOfMemoryError.
     */
    @Override
    public final boolean addAll(Collection collection) {
        ensureMutable();
        Internal.checkNotNull(collection);
        if (!(collection instanceof LongArrayList)) {
            return super.addAll(collection);
        }
        LongArrayList longArrayList = (LongArrayList) collection;
        int otherSize = longArrayList.size;
        if (otherSize == 0) {
            return false;
        }
        int currentSize = this.size;
        if (Integer.MAX_VALUE - currentSize >= otherSize) {
            int newSize = currentSize + otherSize;
            long[] current = this.array;
            if (newSize > current.length) {
                this.array = Arrays.copyOf(current, newSize);
            }
            System.arraycopy(longArrayList.array, 0, this.array, this.size, longArrayList.size);
            this.size = newSize;
            this.modCount++;
            return true;
        }
        throw new OutOfMemoryError();
    }

    /**
     * Shifts the tail left by one; removing the last element needs no copy, and the vacated slot
     * keeps its old value beyond size.
     */
    @Override
    public final Object remove(int i) {
        ensureMutable();
        ensureIndexInRange(i);
        long[] current = this.array;
        long removed = current[i];
        int length = this.size;
        if (i < length - 1) {
            System.arraycopy(current, i + 1, current, i, (length - i) - 1);
        }
        this.size--;
        this.modCount++;
        return Long.valueOf(removed);
    }

    /**
     * Only toIndex < fromIndex is rejected; equal indices remove nothing but still bump modCount.
     */
    @Override
    public final void removeRange(int fromIndex, int toIndex) {
        ensureMutable();
        if (toIndex >= fromIndex) {
            long[] current = this.array;
            System.arraycopy(current, toIndex, current, fromIndex, this.size - toIndex);
            this.size -= toIndex - fromIndex;
            this.modCount++;
            return;
        }
        throw new IndexOutOfBoundsException("toIndex < fromIndex");
    }

    /**
     * Replaces a value without changing size, so modCount is left unchanged.
     */
    @Override
    public final Object set(int i, Object obj) {
        long longValue = ((Long) obj).longValue();
        ensureMutable();
        ensureIndexInRange(i);
        long[] current = this.array;
        long previous = current[i];
        current[i] = longValue;
        return Long.valueOf(previous);
    }
}
