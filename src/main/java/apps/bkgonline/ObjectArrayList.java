/*
 * Stores list elements in an array whose first count entries are the elements; the rest is spare
 * capacity. Each change calls ensureIsMutable first and raises modCount. A full array grows to
 * count * 3 / 2 + 1. EMPTY_LIST is one shared instance.
 */
package apps.bkgonline;

import java.util.Arrays;
import java.util.RandomAccess;

/**
 * An array-backed list of objects.
 */
public final class ObjectArrayList extends AbstractGrowableList implements RandomAccess {

  public static final ObjectArrayList EMPTY_LIST = new ObjectArrayList(new Object[0], 0);
  static {
    // Frozen once at class load so the shared empty instance cannot be changed.
    EMPTY_LIST.makeImmutable();
  }

  public static ObjectArrayList emptyList() {
    return EMPTY_LIST;
  }

  public Object[] array;
  public int count;

  public ObjectArrayList(Object[] array, int count) {
    this.array = array;
    this.count = count;
  }

  @Override
  public final void add(int index, Object element) {
    ensureIsMutable();
    // index equal to count is allowed and appends.
    if (index < 0 || index > count) {
      throw new IndexOutOfBoundsException(outOfBoundsMessage(index));
    }

    // With count 4 and length 4 the array grows to 7, copying the parts before and after index
    // apart by one slot.
    if (count < array.length) {
      // Shift everything over to make room
      System.arraycopy(array, index, array, index + 1, count - index);
    } else {
      // Resize to 1.5x the size
      Object[] newArray = new Object[((count * 3) / 2) + 1];
      // Copy the first part directly
      System.arraycopy(array, 0, newArray, 0, index);
      // Copy the rest shifted over by one to make room
      System.arraycopy(array, index, newArray, index + 1, count - index);
      array = newArray;
    }

    array[index] = element;
    count++;
    modCount++;
  }

  @Override
  public final ModifiableList mutableCopyWithCapacity(int capacity) {
    if (capacity < count) {
      // Can't copy smaller than the last index because this would cause data loss and
      // inconsistent state.
      throw new IllegalArgumentException();
    }
    // The new array is padded with nulls up to capacity; count stays the same.
    Object[] arr = Arrays.copyOf(array, capacity);
    return new ObjectArrayList(arr, count);
  }

  @Override
  public final Object get(int index) {
    checkIndex(index);
    return array[index];
  }

  public final String outOfBoundsMessage(int index) {
    return "Index:" + index + ", Size:" + count;
  }

  public final void checkIndex(int index) {
    if (index < 0 || index >= count) {
      throw new IndexOutOfBoundsException(outOfBoundsMessage(index));
    }
  }

  @Override
  public final Object remove(int index) {
    ensureIsMutable();
    checkIndex(index);
    Object toRemove = array[index];

    if (index < count - 1) {
      System.arraycopy(array, index + 1, array, index, count - index - 1);
    }

    count--;
    modCount++;
    return toRemove;
  }

  @Override
  public final Object set(int index, Object element) {
    ensureIsMutable();
    checkIndex(index);
    Object previousValue = array[index];
    array[index] = element;
    modCount++;
    return previousValue;
  }

  @Override
  public final boolean add(Object e) {
    ensureIsMutable();
    // Growth goes 0 to 1, 1 to 2, 2 to 4, 4 to 7.
    if (count == array.length) {
      // Resize to 1.5x the size
      array = Arrays.copyOf(array, ((count * 3) / 2) + 1);
    }
    array[count++] = e;
    modCount++;
    return true;
  }

  @Override
  public final int size() {
    return count;
  }
}
