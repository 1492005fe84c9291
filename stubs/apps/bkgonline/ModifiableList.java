// Stand-in for protobuf-lite's Internal.ProtobufList as the list field schema sees it (protobuf-lite; not on the class
// path): a ProtoList that can be frozen in place.
package apps.bkgonline;

public interface ModifiableList<E> extends ProtoList<E> {
    void makeImmutable();

    @Override
    ModifiableList<E> mutableCopyWithCapacity(int capacity);
}
