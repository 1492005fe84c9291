// Stand-in for the unidentified library's iterator factory behind LazyIterable. Called with no input, it can only hand
// out a fixed sequence: the empty one.
package apps.bkgonline;

import java.util.Collections;
import java.util.Iterator;

public final class IteratorHelper {
    public static Iterator newIterator() {
        return Collections.emptyIterator();
    }
}
