/*
 * Protobuf-style string list backed by an ArrayList whose elements may be String, ByteString or
 * byte[]. Reads decode elements to String and store the decoded String in place when the bytes are
 * valid UTF-8. Each mutator calls ensureIsMutable before changing the list, and the structural
 * ones also bump modCount. EMPTY is one shared instance that is made immutable when the class
 * loads.
 */
package apps.bkgonline;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

/**
 * An implementation of {@link LazyStringList} that wraps an ArrayList. Each
 * element is either a ByteString, a byte array or a String; elements are
 * decoded to a String when read and stored back when they are valid UTF-8.
 * <p>
 * <strong>Note that this implementation is not synchronized.</strong>
 * </p>
 *
 */
public final class LazyStringArrayList extends AbstractProtoList implements LazyStringList, RandomAccess {

  /**
   * EMPTY is marked immutable before it is published as EMPTY_LIST, so mutation calls on either
   * reference meet the ensureIsMutable check.
   */
  public static final LazyStringArrayList EMPTY = new LazyStringArrayList(10);
  public static final LazyStringList EMPTY_LIST;
  static {
    EMPTY.markImmutable();
    EMPTY_LIST = EMPTY;
  }

  public final List list;

  public LazyStringArrayList() {
    this(10);
  }

  public LazyStringArrayList(int initialCapacity) {
    this(new ArrayList(initialCapacity));
  }

  public LazyStringArrayList(ArrayList list) {
    this.list = list;
  }

  /**
   * Decodes without caching the result. Any element that is neither a String nor a ByteString is
   * cast to byte[], so other types throw ClassCastException.
   */
  public static String asString(Object o) {
    if (o instanceof String) {
      return (String) o;
    } else if (o instanceof ByteString) {
      return ((ByteString) o).toString(Internal.UTF_8);
    } else {
      return Internal.bytesToString((byte[]) o);
    }
  }

  @Override
  public void add(int index, Object element) {
    // The cast accepts only Strings here, so a ByteString or byte[] must go through addByteString
    // or addAll.
    String s = (String) element;
    ensureIsMutable();
    list.add(index, s);
    modCount++;
  }

  @Override
  public boolean addAll(int index, Collection c) {
    ensureIsMutable();
    Collection collection = c;
    // For another LazyStringList, elements are taken from its asUnmodifiableList view instead of
    // the list itself.
    if (collection instanceof LazyStringList) {
      collection = ((LazyStringList) collection).asUnmodifiableList();
    }
    boolean ret = list.addAll(index, collection);
    modCount++;
    return ret;
  }

  @Override
  public boolean addAll(Collection c) {
    return addAll(size(), c);
  }

  @Override
  public ProtoList mutableCopyWithCapacity(int capacity) {
    // A capacity below the current size is rejected. For example, size 5 with capacity 3 throws,
    // while a capacity of 5 or more copies every raw element into a new list.
    if (capacity < size()) {
      throw new IllegalArgumentException();
    }
    ArrayList newList = new ArrayList(capacity);
    newList.addAll(list);
    return new LazyStringArrayList(newList);
  }

  @Override
  public void clear() {
    ensureIsMutable();
    list.clear();
    modCount++;
  }

  @Override
  public String get(int index) {
    Object o = list.get(index);
    if (o instanceof String) {
      return (String) o;
    } else if (o instanceof ByteString) {
      ByteString bs = (ByteString) o;
      String s = bs.toString(Internal.UTF_8);
      // Bytes are decoded on each read until they prove to be valid UTF-8. From then on the String
      // replaces them, so later reads return it directly. Invalid bytes are decoded again on every
      // read and never replaced.
      if (bs.isValidUtf8()) {
        list.set(index, s);
      }
      return s;
    } else {
      byte[] ba = (byte[]) o;
      String s = Internal.bytesToString(ba);
      if (Internal.isValidUtf8(ba)) {
        list.set(index, s);
      }
      return s;
    }
  }

  @Override
  public Object getRaw(int index) {
    return list.get(index);
  }

  @Override
  public void addByteString(ByteString element) {
    ensureIsMutable();
    list.add(element);
    modCount++;
  }

  @Override
  public Object remove(int index) {
    ensureIsMutable();
    Object o = list.remove(index);
    modCount++;
    // Returns the removed element decoded to a String, whatever form it was stored in.
    return asString(o);
  }

  @Override
  public Object set(int index, Object element) {
    String s = (String) element;
    ensureIsMutable();
    // Returns the previous element decoded to a String; modCount is left unchanged because the
    // size does not change.
    return asString(list.set(index, s));
  }

  @Override
  public int size() {
    return list.size();
  }

  @Override
  public List asUnmodifiableList() {
    return Collections.unmodifiableList(list);
  }

  @Override
  public LazyStringList makeImmutable() {
    // Returns an UnmodifiableLazyStringList wrapper while this list is still modifiable, and
    // otherwise returns this list itself.
    if (isModifiable()) {
      return new UnmodifiableLazyStringList(this);
    }
    return this;
  }
}
