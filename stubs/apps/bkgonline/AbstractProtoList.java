// Stand-in for protobuf-lite's package-private AbstractProtobufList (protobuf-lite; not on the class path): a list that
// is mutable until it is frozen; every change to a frozen list throws UnsupportedOperationException.
package apps.bkgonline;

import java.util.AbstractList;

public abstract class AbstractProtoList<E> extends AbstractList<E> implements ProtoList<E> {
    public boolean isMutable = true;

    public void ensureIsMutable() {
        if (!isMutable) {
            throw new UnsupportedOperationException();
        }
    }

    public void markImmutable() {
        isMutable = false;
    }

    @Override
    public boolean isModifiable() {
        return isMutable;
    }
}
