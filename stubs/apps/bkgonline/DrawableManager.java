// Stand-in for AppCompat's ResourceManagerInternal drawable cache, whose add method is private. It keeps the constant
// state of each drawable per context and resource id; a collected context drops its cache.
package apps.bkgonline;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import java.util.WeakHashMap;

public final class DrawableManager {
    private static final DrawableManager INSTANCE = new DrawableManager();
    private final WeakHashMap<Context, SparseArray<Drawable.ConstantState>> caches = new WeakHashMap<>();

    public static DrawableManager get() {
        return INSTANCE;
    }

    /** Returns false when the drawable has no constant state to cache. */
    public synchronized boolean addDrawableToCache(Context context, int id, Drawable drawable) {
        Drawable.ConstantState state = drawable.getConstantState();
        if (state == null) {
            return false;
        }
        SparseArray<Drawable.ConstantState> cache = caches.get(context);
        if (cache == null) {
            cache = new SparseArray<>();
            caches.put(context, cache);
        }
        cache.put(id, state);
        return true;
    }
}
