package apps.bkgonline;

import android.os.Bundle;

/** A home tab's grid, as HomeFragment saves, restores and refreshes it. */
public interface ListStateProvider {
    /** The tab's state for the home screen's saved bundle. */
    Bundle getSavedState();

    int getFirstVisiblePosition();

    /** Pixel offset of the first visible row. */
    int getScrollOffset();

    /** The host's item list changed: read it again. */
    void onHostReady();

    /** Fill an empty grid again from the host's cached list. */
    void restorePhotos();

    /** A native ad finished loading: bind the cell that waits for it. */
    void refreshPendingAd();
}
