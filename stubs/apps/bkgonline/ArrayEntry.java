// Stand-in for protobuf's SmallSortedMap.Entry (protobuf-lite; not on the class path): a key and value held in the
// map's array. Setting the value checks that the map is mutable; equality and hash follow Map.Entry.
package apps.bkgonline;

import java.util.Map;
import java.util.Objects;

@SuppressWarnings("rawtypes")
public final class ArrayEntry implements Map.Entry {
    private final SmallSortedMap map;
    private final Comparable key;
    private Object value;

    public ArrayEntry(SmallSortedMap map, Comparable key, Object value) {
        this.map = map;
        this.key = key;
        this.value = value;
    }

    public Comparable key() {
        return key;
    }

    @Override
    public Object getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Object setValue(Object newValue) {
        map.ensureMutable();
        Object oldValue = value;
        value = newValue;
        return oldValue;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Map.Entry)) {
            return false;
        }
        Map.Entry other = (Map.Entry) o;
        return Objects.equals(key, other.getKey()) && Objects.equals(value, other.getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key) ^ Objects.hashCode(value);
    }
}
