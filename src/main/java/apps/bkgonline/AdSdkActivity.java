/*
 * Starts each ad SDK (AdMob, Pangle, Unity, AppLovin) at most once per pass, choosing them from
 * the network ids of the configured ad lists. loadAds walks the native, interstitial, rewarded and
 * banner lists in that order, passing every entry to initSdkFor, then calls loadFallbackAd. The
 * four *Initialized flags are the shared state that stops a second init, and resetInitFlags clears
 * them for a fresh pass. Each init sets its flag before calling the SDK and catches any Throwable,
 * so an SDK that throws is not tried again in the same pass.
 */
package apps.bkgonline;

import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.google.android.gms.ads.MobileAds;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

import java.util.ArrayList;

import td368.apps.bkgonline.secrets.SecretUtils;

public abstract class AdSdkActivity extends NativeAdActivity {

    public boolean admobInitialized = false;
    public boolean pangleInitialized = false;
    public boolean applovinInitialized = false;
    public boolean unityInitialized = false;

    public void resetInitFlags() {
        // Premium users keep their flags and trigger no SDK work or ad loading.
        if (this.isPremiumUser()) return;
        admobInitialized = false;
        pangleInitialized = false;
        applovinInitialized = false;
        unityInitialized = false;
        loadAds();
    }

    public final void initAdMob() {
        try {
            // The flag is set before the call, so a throwing initialize still counts as done.
            admobInitialized = true;
            MobileAds.initialize(getApplicationContext());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void initPangle() {
        try {
            pangleInitialized = true;
            String pangleAppId = SecretUtils.obtain()
                    .getBackupKey(getBannerActivity());
            // Single-process and not child-directed (0), with the app id taken from
            // SecretUtils.getBackupKey.
            PAGConfig config = new PAGConfig.Builder()
                    .appId(pangleAppId).supportMultiProcess(false)
                    .setChildDirected(0).build();
            PAGSdk.init(getBannerActivity(), config,
                    new PAGSdk.PAGInitCallback() {
                        @Override
                        public void success() {
                        }

                        @Override
                        public void fail(int code, String message) {
                        }
                    });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void initUnity() {
        try {
            unityInitialized = true;
            String unityId = SecretUtils.obtain()
                    .getClientSecret(getBannerActivity());
            UnityAds.initialize(this, unityId, new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                }

                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void loadFallbackAd() {
        try {
            // Preloads only for a non-premium user with isRewardEnabled false and no skip-ad
            // credits left.
            if (!isPremiumUser() && !isRewardEnabled() && countSkipAd == 0) {
                // The first id of adOrder decides when that order is non-empty. Otherwise the
                // first entry of the interstitial list decides, and with no list at all the load
                // is tried anyway.
                if (adOrder != null && !adOrder.isEmpty()) {
                    if (AdSelection.isValid(adOrder.get(0))) {
                        loadAdIfIdle();
                    }
                } else {
                    ArrayList<AdItem> list = getAdList();
                    if (list != null && !list.isEmpty()) {
                        if (AdSelection.isValid(list.get(0).id)) {
                            loadAdIfIdle();
                        }
                    } else {
                        loadAdIfIdle();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Runs outside the try, so it happens whatever the preload decision was, even after an
        // exception.
        requestAds();
    }

    public final <T> void initSdkFor(T obj) {
        // Items that are not AdConfigBase entries are ignored.
        if (obj instanceof AdConfigBase) {
            // An entry's id matches at most one network, and it triggers an init only when that
            // network's flag is still false.
            if (!admobInitialized && ((AdConfigBase) obj).isAdmobEnabled()) {
                initAdMob();
            } else if (!pangleInitialized && ((AdConfigBase) obj).isPangleEnabled()) {
                initPangle();
            } else if (!unityInitialized && ((AdConfigBase) obj).isUnityEnabled()) {
                initUnity();
            } else if (!applovinInitialized && ((AdConfigBase) obj).isAppLovinEnabled()) {
                initAppLovin();
            }
        }
    }

    public final void loadAds() {
        processAdList(getAdConfigs2());
        logAdType("Native");

        // Further ad lists are only checked while some SDK is still uninitialized.
        if (!applovinInitialized || !unityInitialized || !admobInitialized || !pangleInitialized) {
            processAdList(getAdList());
            logAdType("Inters");

            if (!applovinInitialized || !unityInitialized || !admobInitialized || !pangleInitialized) {
                processAdList(getAdConfigs());
                logAdType("Reward");

                // AppLovin is left out of this check. For example, if only AppLovin remains
                // uninitialized after the rewarded list, the banner list is not walked.
                if (!admobInitialized || !unityInitialized || !pangleInitialized) {
                    processAdList(getAdConfigList());
                    logAdType("Banner");
                }
            }
        }


        // Called after the SDK pass, so Unity is already initialized when the first interstitial
        // entry names it.
        loadFallbackAd();
    }

    /**
     * A null or empty list does nothing. A Throwable from one entry ends the walk of that list
     * only, and loadAds still goes on to the next list.
     */
    public final <T> void processAdList(ArrayList<T> list) {
        try {
            if (list != null && !list.isEmpty()) {
                for (T item : list) {
                    initSdkFor(item);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void initAppLovin() {
        try {
            applovinInitialized = true;
            String key = SecretUtils.obtain()
                    .getDeviceSecret(getBannerActivity());
            // The SDK key comes from SecretUtils.getDeviceSecret.
            AdDispatcher.dispatch(this, key);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void logAdType(String type) {}
}
