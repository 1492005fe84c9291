package apps.bkgonline;

import android.app.Activity;
import android.view.View;

/**
 * A native ad of one source for one slot, created by {@link AdConfig2#createAd()} and filled in by
 * NativeAdActivity.
 */
public abstract class NativeAd2 {
    /** Position of the source in the native list. */
    public int configIndex;
    public int slot;
    /** The list kind asking for it: 0 photos, 1 videos, 3 pagers and grids, 4 preload. */
    public int mode;
    /** Id of the source that started this slot's chain of sources. */
    public String previousId;
    public String configId;
    /** Seconds a load may take; 0 for no limit. */
    public int maxTime;
    public boolean consumed = false;

    public String getConfigId() {
        return configId;
    }

    public void setAdUnit(String sourceId, int maxTime) {
        configId = sourceId;
        this.maxTime = maxTime;
    }

    /** True once the ad has been shown in a list. */
    public boolean isConsumed() {
        return consumed;
    }

    public void consume() {
        consumed = true;
    }

    public abstract boolean isLoaded();

    public abstract boolean isLoading();

    public abstract void load(NativeAdActivity manager, NativeAdLoadListener listener, AdClickListener clickListener);

    /** A view of the loaded ad, or null while nothing is loaded. */
    public abstract View createView(Activity activity);

    public abstract void destroy();
}
