package apps.bkgonline;

import android.os.Build;

import td368.apps.bkgonline.app.MyApplication;

/**
 * Base of the main screen: the whole ad chain, shown (isAdAllowed) and started by prepareAds.
 */
public abstract class BaseActivity extends AdSdkActivity {
    public boolean liveWallpaperActive = false;

    /** Starts the ad system for a session: the saved ad counters, the banner, the SDKs and the first loads. */
    public void prepareAds() {
        loadAdCounts();
        initBannerAd();
        resetInitFlags();
    }

    @Override
    public boolean isAdAllowed() {
        return true;
    }

    /** The screen's name, which the ad analytics carry. */
    @Override
    public String getAdUnitId() {
        return getScreenName();
    }

    /**
     * Device id and country, as the app's analytics name the user. (getUserId, MainActivity's name,
     * is taken by Context.)
     */
    public String getAnalyticsLabel() {
        return MyApplication.getAndroidDeviceId() + "_" + MyApplication.getUserCountry();
    }

    public String getDeviceInfo() {
        return Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.VERSION.SDK_INT;
    }

    /** "_" and the model on an emulator, for the install analytics; empty on a device. */
    public String getSimulatorInfo() {
        boolean emulator = Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu") || Build.MODEL.contains("Android SDK built for");
        return emulator ? "_" + Build.MODEL : "";
    }
}
