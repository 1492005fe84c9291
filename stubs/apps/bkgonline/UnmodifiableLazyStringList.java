// Stand-in for protobuf's UnmodifiableLazyStringList (protobuf-lite; not on the class path): a read-only view of a
// LazyStringList.
package apps.bkgonline;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/**
 * Read-only view that forwards reads to the wrapped list; adding throws, and makeImmutable returns
 * the view itself.
 */
@SuppressWarnings("rawtypes")
public final class UnmodifiableLazyStringList extends AbstractList implements LazyStringList, RandomAccess {
    private final LazyStringList list;

    public UnmodifiableLazyStringList(LazyStringList list) {
        this.list = list;
    }

    @Override
    public Object get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Object getRaw(int index) {
        return list.getRaw(index);
    }

    @Override
    public void addByteString(ByteString element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List asUnmodifiableList() {
        return list.asUnmodifiableList();
    }

    @Override
    public LazyStringList makeImmutable() {
        return this;
    }
}
