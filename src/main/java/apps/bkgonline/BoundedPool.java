package apps.bkgonline;

/**
 * Pool that holds at most a fixed number of instances.
 */
public class BoundedPool<T> implements Pool<T> {

    public final Object[] elements;
    public int size;

    public BoundedPool(int maxSize) {
        // A capacity of zero would reject every offer, so it is refused at construction.
        if (maxSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        elements = new Object[maxSize];
    }

    @Override
    public boolean offer(T instance) {
        if (size < elements.length) {
            elements[size] = instance;
            size++;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public T poll() {
        if (size > 0) {
            final int lastIndex = size - 1;
            //noinspection unchecked
            final T e = (T) elements[lastIndex];
            // Clearing the slot ensures the pool keeps no reference to an instance it has handed
            // out.
            elements[lastIndex] = null;
            size--;
            return e;
        } else {
            return null;
        }
    }

    /**
     * Adds the first {@code count} instances of {@code array} to the pool while there is room.
     */
    @Override
    public void drainTo(T[] array, int count) {
        // Instances beyond the free room are dropped. For example, capacity 4 holding 3 keeps only
        // array[0].
        if (count > array.length) {
            count = array.length;
        }
        for (int i = 0; i < count; i++) {
            final int s = size;
            if (s < elements.length) {
                elements[s] = array[i];
                size = s + 1;
            }
        }
    }
}
