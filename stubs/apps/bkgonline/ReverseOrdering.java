// Stand-in for Guava's package-private ReverseOrdering: the given ordering, reversed.
package apps.bkgonline;

public final class ReverseOrdering<T> extends Ordering<T> {
    public final Ordering<? super T> forward;

    public ReverseOrdering(Ordering<? super T> forward) {
        this.forward = forward;
    }

    @Override
    public int compare(T a, T b) {
        return forward.compare(b, a);
    }
}
