// Stand-in for protobuf-lite's Internal.ProtobufList (protobuf-lite; not on the class path): a list that can be frozen,
// and copied with room to grow.
package apps.bkgonline;

import java.util.List;

public interface ProtoList<E> extends List<E> {
    boolean isModifiable();

    /** Returns a mutable copy with at least the given capacity, which may not be below the size. */
    ProtoList<E> mutableCopyWithCapacity(int capacity);
}
