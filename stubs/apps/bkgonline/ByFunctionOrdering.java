// Stand-in for Guava's package-private ByFunctionOrdering: orders values by an ordering of what a function maps them
// to.
package apps.bkgonline;

import com.google.common.base.Function;

public final class ByFunctionOrdering<F, T> extends Ordering<F> {
    public final Function<F, ? extends T> function;
    public final Ordering<T> ordering;

    public ByFunctionOrdering(Function<F, ? extends T> function, Ordering<T> ordering) {
        this.function = function;
        this.ordering = ordering;
    }

    @Override
    public int compare(F a, F b) {
        return ordering.compare(function.apply(a), function.apply(b));
    }
}
