// Stand-in for protobuf's SmallSortedMap.EntrySet (protobuf-lite; not on the class path): a read-only view of the map's
// entries, the array entries first, then the overflow entries, so all in key order.
package apps.bkgonline;

import com.google.common.collect.Iterators;

import java.util.AbstractSet;
import java.util.Iterator;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class EntrySetView extends AbstractSet {
    private final SmallSortedMap map;

    public EntrySetView(SmallSortedMap map, AccessMarker marker) {
        this.map = map;
    }

    @Override
    public Iterator iterator() {
        return Iterators.unmodifiableIterator(
                Iterators.concat(map.arrayEntries.iterator(), map.overflowEntries.entrySet().iterator()));
    }

    @Override
    public int size() {
        return map.size();
    }
}
