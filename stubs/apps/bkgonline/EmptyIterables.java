// Stand-in for protobuf's SmallSortedMap.EmptySet (protobuf-lite; not on the class path): the shared empty iterable.
package apps.bkgonline;

import java.util.Collections;

public final class EmptyIterables {
    @SuppressWarnings("rawtypes")
    public static Iterable emptyIterable() {
        return Collections.emptySet();
    }
}
