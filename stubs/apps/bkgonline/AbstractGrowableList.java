// Stand-in for protobuf-lite's package-private AbstractProtobufList (protobuf-lite; not on the class path) under the
// names that ObjectArrayList and LongArrayList call: makeImmutable and ensureMutable are markImmutable and
// ensureIsMutable.
package apps.bkgonline;

public abstract class AbstractGrowableList<E> extends AbstractProtoList<E> implements ModifiableList<E> {
    @Override
    public void makeImmutable() {
        markImmutable();
    }

    public void ensureMutable() {
        ensureIsMutable();
    }
}
