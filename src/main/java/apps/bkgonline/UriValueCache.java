/*
 * Caches string key/value pairs read from a content URI and keeps one shared instance per URI in a
 * static map guarded by the class lock. getOrCreate builds an instance, which registers a content
 * observer on its URI. loadValues queries the URI on first use and keeps the result in a volatile
 * field using double-checked locking. invalidate drops that result, runs the callback and notifies
 * listeners, so the next getValue queries again. clearAll unregisters every observer and empties
 * the static map.
 */
package apps.bkgonline;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.StrictMode;
import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A {@link ValueLookup} implementation that reads key/value pairs through a {@link ContentResolver} and caches them in a
 * {@link Map}. A {@link ContentObserver} is registered on the queried {@link Uri}.
 */
public final class UriValueCache implements ValueLookup {

    /**
     * Maps each Uri to its UriValueCache; getOrCreate and clearAll both lock UriValueCache.class
     * before touching it.
     */
    @SuppressWarnings("rawtypes")
    public static final Map cache = new ArrayMap();
    /**
     * Column order matters: loadValues reads index 0 as the key and index 1 as the value.
     */
    public static final String[] projection = {"key", "value"};

    public final ContentResolver resolver;
    public final Uri uri;
    public final ContentObserver observer;
    public final Runnable callback;

    public final Object lock = new Object();
    /**
     * Null means not loaded yet or invalidated. The field is volatile so the unlocked first read
     * in loadValues sees a map published under lock.
     */
    public volatile Map<String, String> values;

    public final List<ChangeListener> listeners = new ArrayList<>();


    public UriValueCache(ContentResolver resolver, Uri uri, Runnable callback) {
        this.observer = new UriObserver(this, null);
        Objects.requireNonNull(resolver);
        Objects.requireNonNull(uri);
        this.resolver = resolver;
        this.uri = uri;
        this.callback = callback;
        // A SecurityException from registration escapes the constructor, and getOrCreate handles
        // it.
        resolver.registerContentObserver(uri, false, observer);
    }

    @SuppressWarnings("unchecked")
    public static UriValueCache getOrCreate(ContentResolver resolver, Uri initialUri, Runnable callback) {
        synchronized (UriValueCache.class) {
            UriValueCache cached = (UriValueCache) cache.get(initialUri);
            if (cached == null) {
                try {
                    cached = new UriValueCache(resolver, initialUri, callback);
                } catch (SecurityException ignored) {
                    // cached is still null at this point, so the caller gets null and nothing is
                    // stored in the map.
                    return cached;
                }
                try {
                    cache.put(initialUri, cached);
                } catch (SecurityException ignored) {
                }
            }
            return cached;
        }
    }

    public static synchronized void clearAll() {
        // Unregisters every observer before dropping the instances; an instance still referenced
        // elsewhere keeps its last loaded values.
        for (UriValueCache entry : (Collection<UriValueCache>) cache.values()) {
            entry.resolver.unregisterContentObserver(entry.observer);
        }
        cache.clear();
    }

    public final Map loadValues() {
        Map<String, String> result = values;
        // The volatile field is read once without the lock and again inside it, so concurrent
        // first callers run a single query.
        if (result == null) {
            synchronized (lock) {
                result = values;
                if (result == null) {
                    // Disk reads are allowed for the query, and the finally block restores the
                    // previous StrictMode policy.
                    StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
                    try {
                        result = (Map<String, String>) SafeCall.run(() -> {
                            Cursor cursor = resolver.query(uri, projection, null, null, null);
                            if (cursor == null) {
                                return Collections.emptyMap();
                            }
                            Map m = null;
                            try {
                                int count = cursor.getCount();
                                // A null or empty cursor yields an immutable empty map, and that
                                // map is cached, so a URI with no rows is not queried again until
                                // invalidate.
                                if (count == 0) {
                                    return Collections.emptyMap();
                                }
                                // Up to 256 rows use an ArrayMap sized to the row count; larger
                                // results use a HashMap sized to the count with load factor 1.
                                m = (count <= 256 ? new ArrayMap<>(count) : new HashMap<>(count, 1));
                                while (cursor.moveToNext()) {
                                    // When a key appears twice, the value from the later row wins.
                                    m.put(cursor.getString(0), cursor.getString(1));
                                }
                            } finally {
                                cursor.close();
                            }
                            return m;
                        });

                    } catch (SecurityException | SQLiteException | IllegalStateException e) {
                        // After these failures nothing is cached, so the caller gets an empty map
                        // and the next call queries again.
                        result = null;
                    } finally {
                        StrictMode.setThreadPolicy(policy);
                    }
                    if (result != null) {
                        values = result;
                    }
                }
            }
        }
        return result != null ? result : Collections.emptyMap();
    }

    public final void invalidate() {
        synchronized (lock) {
            // Clearing values under the lock forces the next loadValues to query again; the
            // callback runs while that lock is still held.
            values = null;
            callback.run();
        }
        // Listeners are notified under the instance monitor, which is separate from lock, after
        // values has already been cleared.
        synchronized (this) {
            for (ChangeListener listener : listeners) {
                listener.onChanged();
            }
        }
    }

    @Override
    public final Object getValue(String key) {
        // Returns null for any key missing from the loaded map, including every key when loading
        // failed.
        return loadValues().get(key);
    }
}
