/*
 * Wraps Unity Ads rewarded video behind the load and show calls: load asks the SDK for the fixed
 * placement and arms an 18-second timeout, and whichever comes first, an SDK callback or the
 * timeout, settles the load through finishLoad. show uses up the loaded state and passes the SDK's
 * show events on to the interaction callback, calling onAdRewarded only for a completed view. The
 * flags loading, loaded and showFailed hold the state that callers read.
 */
package apps.bkgonline;

import android.os.Handler;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

/**
 * Loader for Unity Ads rewarded video, on the same terms as UnityInterstitialLoader: placement
 * "Rewarded_Android", 18 s load timeout.
 */
public class UnityRewardedLoader extends AdController {
    public static final String PLACEMENT = "Rewarded_Android";
    public Handler handler = new Handler();
    public AdLoadCallback loadCallback;
    public boolean loading = false;
    public boolean loaded = false;
    public boolean showFailed = false;
    // Reports a failed load if loading has not finished before the timeout.
    public Runnable timeoutRunnable = () -> finishLoad(false);

    /**
     * Acts at most once per load: the first call clears loading and the pending callback, so a
     * late SDK answer after the timeout, or the timeout after an answer, does nothing. Removing
     * the timeout first keeps it from firing after success.
     */
    public final void finishLoad(boolean success) {
        handler.removeCallbacks(timeoutRunnable);
        if (!loading) return;
        loading = false;
        loaded = success;
        AdLoadCallback callback = loadCallback;
        loadCallback = null;
        if (callback == null) return;
        if (success) callback.onAdLoaded(this);
        else callback.onAdFailed(this);
    }

    @Override
    public void load(BannerAdActivity activity, AdLoadCallback callback) {
        if (!UnityAds.isSupported() || !UnityAds.isInitialized()) {
            callback.onAdFailed(this);
            return;
        }
        loading = true;
        loadCallback = callback;
        // After 18000 ms with no SDK callback, timeoutRunnable reports the load as failed.
        handler.postDelayed(timeoutRunnable, 18000);
        UnityAds.load(PLACEMENT, new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                finishLoad(true);
            }

            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                finishLoad(false);
            }
        });
    }

    @Override
    public void show(AdInteractionCallback callback, BannerAdActivity activity) {
        showFailed = false;
        // Showing uses up the ad, so isLoaded turns false before any show event arrives; the next
        // show needs a new load.
        loaded = false;
        UnityAds.show(activity, PLACEMENT, new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                showFailed = true;
                callback.onAdClosed();
            }

            @Override
            public void onUnityAdsShowStart(String placementId) {
                callback.onAdOpened();
                callback.onAdStarted();
            }

            @Override
            public void onUnityAdsShowClick(String placementId) {
                callback.onAdClicked(getId());
            }

            @Override
            public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                // A skipped or otherwise incomplete view closes without a reward.
                if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                    callback.onAdRewarded();
                }
                callback.onAdClosed();
            }
        });
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean isShowFailed() {
        return showFailed;
    }

    @Override
    public void release(BannerAdActivity activity) {
        handler.removeCallbacks(timeoutRunnable);
        loadCallback = null;
        loading = false;
        loaded = false;
    }
}
