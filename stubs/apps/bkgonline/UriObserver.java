// Stand-in for the content observer of the Phenotype flag loader (not served): a change at the watched URI drops the
// values that the UriValueCache holds.
package apps.bkgonline;

import android.database.ContentObserver;
import android.os.Handler;

public final class UriObserver extends ContentObserver {
    private final UriValueCache cache;

    public UriObserver(UriValueCache cache, Handler handler) {
        super(handler);
        this.cache = cache;
    }

    @Override
    public void onChange(boolean selfChange) {
        cache.invalidate();
    }
}
