// Stand-in for ConstraintLayout's package-private Pools.Pool: a pool of reusable instances.
package apps.bkgonline;

public interface Pool<T> {
    /** Returns false when the pool is full. */
    boolean offer(T instance);

    /** Returns null when the pool is empty. */
    T poll();

    void drainTo(T[] array, int count);
}
