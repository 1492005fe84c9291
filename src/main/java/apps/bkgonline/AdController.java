package apps.bkgonline;

import android.app.Activity;

/**
 * A rewarded ad of one network, created by {@link AdConfig#createController()}.
 */
public abstract class AdController {
    /** Position of the entry in the rewarded list. */
    public int configIndex;
    /** Id of the entry's network. */
    public String id = "";

    public String getId() {
        return id;
    }

    public abstract boolean isLoaded();

    public abstract boolean isLoading();

    /** True when the last show failed. */
    public abstract boolean isShowFailed();

    /** Drops the loaded ad and any pending load; an ad already on screen runs to its end. */
    public abstract void release(BannerAdActivity activity);

    public abstract void load(BannerAdActivity activity, AdLoadCallback callback);

    public abstract void show(AdInteractionCallback callback, BannerAdActivity activity);

    /** Networks whose SDK follows the activity's pause and resume override these two. */
    public void pause(Activity activity) {
    }

    public void resume(Activity activity) {
    }
}
