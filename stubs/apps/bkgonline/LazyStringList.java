// Stand-in for protobuf's LazyStringList (protobuf-lite; not on the class path): a string list whose elements may stay
// undecoded (ByteString or byte[]) until they are read.
package apps.bkgonline;

import java.util.List;

@SuppressWarnings("rawtypes")
public interface LazyStringList extends List {
    /** Returns the element as stored: a String, a ByteString or a byte[]. */
    Object getRaw(int index);

    void addByteString(ByteString element);

    List asUnmodifiableList();

    /** Returns a view of this list that cannot be changed. */
    LazyStringList makeImmutable();
}
