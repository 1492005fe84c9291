/*
 * Each call to iterator returns a new iterator from IteratorHelper.
 */
package apps.bkgonline;

import java.util.Iterator;

public final class LazyIterable implements Iterable {
  @Override
  public final Iterator iterator() {
    return IteratorHelper.newIterator();
  }
}
