package apps.bkgonline;

import android.view.View;

/**
 * A banner of one network, created by {@link AdConfigItem#createWrapper()}.
 */
public abstract class AdWrapper {
    /** Position of the entry in the banner list. */
    public int index;
    private final String adUnitId;

    protected AdWrapper(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Id of the entry's network. */
    public String getAdUnitId() {
        return adUnitId;
    }

    /** True for a banner of an entry below the first one. */
    public boolean isFallback() {
        return index > 0;
    }

    /** The banner's view once loaded, else null. */
    public abstract View getView();

    public abstract void load(BannerAdActivity activity, BannerLoadListener listener, AdClickListener clickListener);

    public abstract void destroy();

    /** Networks whose banner follows the activity's pause and resume override these two. */
    public void pause() {
    }

    public void resume() {
    }
}
