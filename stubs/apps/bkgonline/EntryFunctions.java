// Stand-in for Guava's package-private map entry functions: the function that reads an entry's key.
package apps.bkgonline;

import com.google.common.base.Function;

import java.util.Map;

public final class EntryFunctions {
    public static <K> Function<Map.Entry<K, ?>, K> keyFunction() {
        return entry -> entry.getKey();
    }
}
