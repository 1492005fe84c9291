// Stand-in for Guava's package-private NaturalOrdering: orders Comparable values by compareTo.
package apps.bkgonline;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class NaturalOrdering extends Ordering<Comparable> {
    public static final NaturalOrdering INSTANCE = new NaturalOrdering();

    @Override
    public int compare(Comparable a, Comparable b) {
        return a.compareTo(b);
    }
}
