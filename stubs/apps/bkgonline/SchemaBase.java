// Stand-in for protobuf's package-private ListFieldSchema (protobuf-lite; not on the class path): reads, freezes and
// merges the list fields of messages.
package apps.bkgonline;

import java.util.List;

@SuppressWarnings("rawtypes")
public abstract class SchemaBase {
    public SchemaBase(SchemaKey key) {
    }

    public abstract List getList(Object message, long offset);

    public abstract void makeImmutable(Object message, long offset);

    public abstract void mergeList(Object message, Object otherMessage, long offset);
}
