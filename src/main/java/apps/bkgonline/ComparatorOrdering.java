/*
 * Wraps a comparator supplied at construction and forwards compare, equals, hashCode and toString
 * to it, so two instances are equal exactly when their comparators are equal.
 */
package apps.bkgonline;

import java.io.Serializable;
import java.util.Comparator;

import androidx.annotation.Nullable;
import com.google.common.base.Preconditions;

/** An ordering that uses an explicit comparator. */
public final class ComparatorOrdering<T> extends Ordering<T> implements Serializable {
  public final Comparator<T> comparator;

  public ComparatorOrdering(Comparator<T> comparator) {
    // A null comparator fails here with NullPointerException instead of on the first compare call.
    this.comparator = Preconditions.checkNotNull(comparator);
  }

  @Override
  public int compare(T a, T b) {
    return comparator.compare(a, b);
  }

  @Override
  public boolean equals(@Nullable Object object) {
    if (object == this) {
      return true;
    }
    if (object instanceof ComparatorOrdering) {
      ComparatorOrdering<?> that = (ComparatorOrdering<?>) object;
      return this.comparator.equals(that.comparator);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return comparator.hashCode();
  }

  @Override
  public String toString() {
    return comparator.toString();
  }
}
