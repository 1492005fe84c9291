/*
 * Returns mutable list fields of messages, read and written through RuntimeCheck at a field
 * offset. Lists that cannot be changed in place are replaced by copies or fresh lists before they
 * are returned. makeImmutable freezes or wraps a list when the message is sealed, and mergeList
 * appends another message's list to this one's.
 */
package apps.bkgonline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Gives mutable list fields of messages, copying lists that cannot be changed in place. */
public final class MutableListSchema extends SchemaBase {
  /**
   * The class of the JDK's unmodifiable wrapper; any list of this class or a subclass is treated
   * as read-only and copied.
   */
  public static final Class<?> unmodifiableListClass = Collections.unmodifiableList(Collections.emptyList()).getClass();

  public MutableListSchema(SchemaKey key) {
    super(null);
  }

  @Override
  public final List getList(Object message, long offset) {
    // Reserves room for 10 more elements when a new list or copy is made.
    return mutableListAt(message, offset, 10);
  }

  @SuppressWarnings("unchecked")
  public static <E> List<E> mutableListAt(Object message, long offset, int additionalCapacity) {
    List<E> list = (List<E>) RuntimeCheck.getObject(message, offset);
    // An empty list is always replaced by a fresh list of the same family with capacity
    // additionalCapacity, since it may be a shared empty instance.
    if (list.isEmpty()) {
      if (list instanceof LazyStringList) {
        list = new LazyStringArrayList(additionalCapacity);
      } else if ((list instanceof GrowableList) && (list instanceof ModifiableList)) {
        list = ((ModifiableList<E>) list).mutableCopyWithCapacity(additionalCapacity);
      } else {
        list = new ArrayList<>(additionalCapacity);
      }
      RuntimeCheck.putObject(message, offset, list);
    } else if (unmodifiableListClass.isAssignableFrom(list.getClass())) {
      // Copies into an ArrayList with room for the extra elements, e.g. size 3 plus 10 gives
      // capacity 13.
      ArrayList<E> newList = new ArrayList<>(list.size() + additionalCapacity);
      newList.addAll(list);
      list = newList;
      RuntimeCheck.putObject(message, offset, list);
    } else if (list instanceof UnmodifiableLazyStringList) {
      LazyStringArrayList lazyList = new LazyStringArrayList(list.size() + additionalCapacity);
      lazyList.addAll(lazyList.size(), (UnmodifiableLazyStringList) list);
      list = lazyList;
      RuntimeCheck.putObject(message, offset, list);
    } else if ((list instanceof GrowableList) && (list instanceof ModifiableList)) {
      ModifiableList<E> modifiable = (ModifiableList<E>) list;
      if (!modifiable.isModifiable()) {
        modifiable = modifiable.mutableCopyWithCapacity(list.size() + additionalCapacity);
        RuntimeCheck.putObject(message, offset, modifiable);
      }
      list = modifiable;
    }
    return list;
  }

  @SuppressWarnings("unchecked")
  @Override
  public final void makeImmutable(Object message, long offset) {
    List<?> list = (List<?>) RuntimeCheck.getObject(message, offset);
    final List<?> immutable;
    // Lazy string lists supply their own immutable form; growable lists are frozen in place; other
    // lists are wrapped with Collections.unmodifiableList.
    if (list instanceof LazyStringList) {
      immutable = ((LazyStringList) list).makeImmutable();
    } else if (unmodifiableListClass.isAssignableFrom(list.getClass())) {
      return;
    } else if (list instanceof GrowableList && list instanceof ModifiableList) {
      ModifiableList<?> modifiable = (ModifiableList<?>) list;
      if (modifiable.isModifiable()) {
        modifiable.makeImmutable();
      }
      return;
    } else {
      immutable = Collections.unmodifiableList(list);
    }
    RuntimeCheck.putObject(message, offset, immutable);
  }

  @SuppressWarnings("unchecked")
  @Override
  public final void mergeList(Object message, Object otherMessage, long offset) {
    List<Object> other = (List<Object>) RuntimeCheck.getObject(otherMessage, offset);
    // The size of the other list is passed as capacity so the append needs no further growth.
    List<Object> mine = mutableListAt(message, offset, other.size());
    int mySize = mine.size();
    int otherSize = other.size();
    if (mySize > 0 && otherSize > 0) {
      mine.addAll(other);
    }
    // When this message's list was empty, the other message's list object itself is stored, and
    // both messages then hold the same list.
    List<Object> merged = (mySize > 0) ? mine : other;
    RuntimeCheck.putObject(message, offset, merged);
  }
}
