// Stand-in for protobuf-lite's Internal.LongList (protobuf-lite; not on the class path): a list of longs read without
// boxing.
package apps.bkgonline;

@SuppressWarnings("rawtypes")
public interface CopyableList extends ModifiableList {
    long getLong(int index);

    @Override
    CopyableList mutableCopyWithCapacity(int capacity);
}
