// Stand-in for the Unity Ads SDK (not served by any registry here). Nothing is fetched: every load reports
// no fill and every show fails, through the listener passed, on the main looper as the SDK does. A test may
// call setTestFill(true) to make loads fill and shows run start, then complete.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds {
    public enum UnityAdsInitializationError { INTERNAL_ERROR }

    public enum UnityAdsLoadError { NO_FILL }

    public enum UnityAdsShowError { NOT_READY }

    public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    private static boolean initialized;
    private static boolean testFill;
    private static final Handler main = new Handler(Looper.getMainLooper());

    private UnityAds() {
    }

    public static void setTestFill(boolean fill) {
        testFill = fill;
    }

    public static boolean isSupported() {
        return true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize(Context context, String gameId, IUnityAdsInitializationListener listener) {
        initialized = true;
        main.post(listener::onInitializationComplete);
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        if (testFill) {
            main.post(() -> listener.onUnityAdsAdLoaded(placementId));
        } else {
            main.post(() -> listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "no fill"));
        }
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        if (testFill) {
            main.post(() -> {
                listener.onUnityAdsShowStart(placementId);
                listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
            });
        } else {
            main.post(() -> listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "nothing loaded"));
        }
    }
}
