/*
 * Loads and shows a Unity Ads interstitial placement, bridging SDK listeners to the EventHandler
 * and AdShowCallback held in inherited fields. load stores the handler, arms an 18-second timeout
 * and starts the SDK load. Whichever of the load listener or the timeout finishes first clears
 * loadCallback, so the handler hears at most one result. A completed load sets loaded, which both
 * isReady and isAvailable report. show forwards the show events to the callback, and reset clears
 * the callbacks after a failure or completion.
 */
package apps.bkgonline;

import android.os.Handler;

import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

/**
 * Loader for Unity Ads Interstitial.
 *
 */

public class UnityInterstitialLoader extends AdManager {
    /**
     * Posts and cancels timeoutRunnable; scheduleTimeout and removeTimeout use the same Runnable
     * instance, so removeCallbacks can find it.
     */
    public Handler handler = new Handler();
    // Reports a failed load if loading has not finished before the timeout.
    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // If loading is still pending when the timeout fires, it calls onSuccess on the
                // stored handler, then clears the handler and isLoading, so later listener calls
                // find no handler.
                if (isLoading) {
                    if (loadCallback != null) {
                        loadCallback.onSuccess(getAdInfo());
                        loadCallback = null;
                    }
                    isLoading = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Set only by onUnityAdsAdLoaded and not cleared by reset or release, so isReady and
     * isAvailable stay true after the first completed load.
     */
    public boolean loaded = false;

    @Override
    public void load(BannerAdActivity activity, EventHandler eventHandler) {
        try {
            // When the SDK is unsupported or not initialized, the handler gets onSuccess
            // immediately and no timeout is armed.
            if (!UnityAds.isSupported() || !UnityAds.isInitialized()) {
                eventHandler.onSuccess(getAdInfo());
                return;
            }

            isLoading = true;
            loadCallback = eventHandler;
            // The callback and the timeout are both in place before UnityAds.load is called, so
            // either listener finds them.
            scheduleTimeout();

            UnityAds.load("Interstitial_Android", new IUnityAdsLoadListener() {
                @Override
                public void onUnityAdsAdLoaded(String placementId) {
                    removeTimeout();
                    loaded = true;
                    // A completed load reports through onFailure on the stored handler and then
                    // clears it, so the timeout cannot report a second time.
                    if (loadCallback != null) {
                        loadCallback.onFailure(getAdInfo());
                        loadCallback = null;
                    }
                    isLoading = false;
                }

                @Override
                public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                    removeTimeout();
                    if (loadCallback != null) {
                        loadCallback.onSuccess(getAdInfo());
                        loadCallback = null;
                    }
                    isLoading = false;
                }
            });
        } catch (Throwable e) {
            // Any Throwable reports onSuccess straight to the passed handler and clears the
            // loading state. An armed timeout is not cancelled here, but when it fires it finds
            // isLoading false and does nothing.
            e.printStackTrace();
            eventHandler.onSuccess(getAdInfo());
            loadCallback = null;
            isLoading = false;
        }
    }

    @Override
    public boolean isReady() {
        return loaded;
    }

    @Override
    public boolean isAvailable() {
        return loaded;
    }

    @Override
    public void release(BannerAdActivity activity) {
        // Cancels any pending timeout before clearing the callbacks; loaded keeps its value.
        removeTimeout();
        reset();
    }

    @Override
    public void show(AdShowCallback callback, BannerAdActivity activity) {
        try {
            // Keeping the callback in a field lets listener events reach it after show returns,
            // until reset clears it.
            showCallback = callback;
            UnityAds.show(activity, "Interstitial_Android", new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                    if (showCallback != null) {
                        showCallback.onFailed();
                    }
                    reset();
                }

                @Override
                public void onUnityAdsShowStart(String placementId) {
                    if (showCallback != null) {
                        // The start of the show is forwarded as onReset.
                        showCallback.onReset();
                    }
                }

                @Override
                public void onUnityAdsShowClick(String placementId) {
                    if (showCallback != null) {
                        // Clicks pass getAdId() to the callback.
                        showCallback.onClicked(getAdId());
                    }
                }

                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                    if (showCallback != null) {
                        showCallback.onDismissed();
                    }
                    // Completion in any state is reported as onDismissed, after which the
                    // callbacks are cleared.
                    reset();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // If UnityAds.show throws, onFailed goes to the passed callback and the state is
            // cleared.
            callback.onFailed();
            reset();
        }
    }

    public final void removeTimeout() {
        try {
            handler.removeCallbacks(timeoutRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the loading flag and both callbacks but leaves the timeout pending; release calls
     * removeTimeout first.
     */
    public void reset() {
        isLoading = false;
        showCallback = null;
        loadCallback = null;
    }

    public final void scheduleTimeout() {
        try {
            // Removing before posting keeps at most one timeout pending, so a repeated load
            // restarts the 18-second window instead of stacking runs.
            removeTimeout();
            handler.postDelayed(timeoutRunnable, 18000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
