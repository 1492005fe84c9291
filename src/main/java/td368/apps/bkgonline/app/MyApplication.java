/*
 * Application class that keeps process-wide statics for device identity, user country, lock-screen
 * support and screen-view analytics. Each lazy getter checks its static field first, then a value
 * saved in preferences, and only then works it out from the system and saves it. Every getter
 * reaches preferences, system services and the tracker through `instance`. `onCreate` sets
 * `instance`, so these statics must not be used before the application is created.
 */
package td368.apps.bkgonline.app;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

import org.json.JSONObject;

import apps.bkgonline.BaseApplication;
import apps.bkgonline.ConfigKey;
import apps.bkgonline.AnalyticsBuilder;
import apps.bkgonline.ScreenViewBuilder;
import apps.bkgonline.PreferencesHelper;
import apps.bkgonline.AnalyticsTracker;
import apps.bkgonline.ConfigFileUtils;

public class MyApplication extends BaseApplication {
    /**
     * In-memory caches of values also saved in preferences; an empty value means the value has not
     * been loaded yet in this process.
     */
    public static String deviceId, userCountry;
    public static AnalyticsTracker tracker;

    /**
     * -1 means not yet decided, 1 means lock screen supported, 0 means not supported.
     */
    public static int lockScreenSupport = -1;
    /**
     * -1 until `setHiddenFlag` stores 1 for true or 0 for false.
     */
    public static int hiddenFlag = -1;
    /**
     * -2 marks "not yet read from preferences", so -1 can still be a real stored value.
     */
    public static int maxTypeHidden = -2;
    /**
     * Set in `onCreate`, and read by every static helper here that touches preferences, system
     * services or the tracker.
     */
    public static MyApplication instance;

    // nếu mà đà có ID rùi k gán lại nx và ngược lại
    public static String getAndroidDeviceId() {
        // The second check assigns the saved preference to `deviceId` as a side effect, so
        // preferences are read only when the static is empty. `ANDROID_ID` is read only when both
        // are empty.
        if (TextUtils.isEmpty(deviceId) && TextUtils.isEmpty(deviceId = PreferencesHelper.getInstance(instance).getString("pref_device_id"))) {
            deviceId = Settings.Secure.getString(instance.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Saving the id means later processes reuse the stored value instead of asking the
            // system again.
            PreferencesHelper.getInstance(instance).putString("pref_device_id", deviceId);
        }
        return deviceId;
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return FirebaseAnalytics.getInstance(instance);
    }

    public static int getMaxTypeHidden() {
        // If reading preferences throws, the value stays -2 and the read is retried on the next
        // call. When nothing is stored, the value becomes 1.
        if (maxTypeHidden == -2) {
            try {
                maxTypeHidden = PreferencesHelper.getInstance(instance).getInt("max_type_hidden", 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return maxTypeHidden;
    }

    public static String getUserCountry() {
        // Same lookup order as the device id: the static field, then the `pref_user_country`
        // preference, then detection below.
        if (TextUtils.isEmpty(userCountry) && TextUtils.isEmpty(userCountry = PreferencesHelper.getInstance(instance).getString("pref_user_country"))) {
            try {
                TelephonyManager tm = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);

                final String networkCountry = tm.getNetworkCountryIso();
                // The network country is preferred over the SIM country. A value is used only when
                // it is exactly two letters long.
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    userCountry = new Locale("", networkCountry).getCountry();
                } else {
                    final String simCountry = tm.getSimCountryIso();
                    if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                        userCountry = new Locale("", simCountry).getCountry();
                    }
                }
            } catch (Exception ignored) {
            }

            if (TextUtils.isEmpty(userCountry)) {
                try {
                    // Last resort is the country of the app's configured locale.
                    userCountry = instance.getResources().getConfiguration().locale.getCountry();
                } catch (Exception ignored) {
                }
            }

            if (!TextUtils.isEmpty(userCountry)) {
                PreferencesHelper.getInstance(instance).putString("pref_user_country", userCountry);
            } else {
                // The placeholder is cached in the static field but never saved. Detection
                // therefore runs again in the next process.
                userCountry = "CountryNP";
            }
        }

        return userCountry;
    }

    public static boolean isMiui() {
        Process process = null;
        BufferedReader input = null;
        try {
            // Reads the system property that MIUI sets. Any non-empty first line of output counts
            // as MIUI, and any exception falls through to false.
            process = Runtime.getRuntime().exec("getprop ro.miui.ui.version.name");
            input = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            String content = input.readLine();
            input.close();
            return !TextUtils.isEmpty(content);
        } catch (Exception e) {
        } finally {
            try {
                if (input != null) input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public static boolean isDeviceSupported() {
        return ConfigFileUtils.isDeviceSupported(instance);
    }

    public static boolean isLockScreenSupported() {
        // Below Android N, lock screen support is always reported as true, and no caching or
        // preference lookup happens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;
        }

        // A -1 static value is filled from the `IsNotSupportLockScreen` preference, whose stored 1
        // or 0 has the same meaning as the field. Detection runs only when neither source has a
        // value.
        if (lockScreenSupport == -1 && (lockScreenSupport = PreferencesHelper.getInstance(instance).getInt("IsNotSupportLockScreen", -1)) == -1) {
            try {
                String manufacturer = Build.MANUFACTURER;
                if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                    lockScreenSupport = (isMiui() ? 1 : 0);
                } else {
                    // The config string is a JSON object keyed by `Build.MANUFACTURER`. Each value
                    // lists model names wrapped in `$`. A listed model is unsupported. Example:
                    // value `$M1$$M2$` with model M2 gives 0, and model M3 gives 1. A manufacturer
                    // missing from the object leaves the value at -1, so the method returns false
                    // and checks again next call.
                    String supportList = PreferencesHelper.getInstance(instance).getConfigString(ConfigKey.ERC_LIST_DIS_FUNC_LOCK_SCREEN);
                    if (!TextUtils.isEmpty(supportList)) {
                        JSONObject obj = new JSONObject(supportList);
                        if (obj.has(manufacturer)) {
                            String s = obj.getString(manufacturer);
                            String m = Build.MODEL;

                            lockScreenSupport = (TextUtils.isEmpty(s) || !s.contains("$" + m + "$") ? 1 : 0);
                        }
                    }
                }
                // Only a decided value (0 or 1) is saved, so an undecided -1 is never written to
                // preferences.
                if (lockScreenSupport != -1)
                    PreferencesHelper.getInstance(instance).putInt("IsNotSupportLockScreen", lockScreenSupport);
            } catch (Exception e) {
                e.printStackTrace();
                // A failure counts as unsupported for this process only, because this branch skips
                // the preference write.
                lockScreenSupport = 0;
            }
        }

        return lockScreenSupport == 1;
    }

    public static void resetLockScreenSupport() {
        // Only the static value is cleared. The next call reloads it from preferences if it was
        // saved, and runs detection only if it was not.
        lockScreenSupport = -1;
    }

    public static void trackScreen(String title) {
        try {
            // Every screen name gets a fixed prefix; for example "Home" is sent as "1.0.Home".
            title = "1.0." + title;
            //Set the current screen on the tracker
            getTracker().setScreenName(title);
            //And finally send a screen view
            getTracker().send(new ScreenViewBuilder().build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setHiddenFlag(boolean flag) {
        hiddenFlag = (flag ? 1 : 0);
    }

    public static void setMaxTypeHidden(int i) {
        maxTypeHidden = i;
    }

    public static String getEmptyString() {
        return "";
    }

    // Tạo tracker một lần và dùng lại
    public static AnalyticsTracker getTracker() {
        // The tracker is built once per process and the same instance is returned afterwards.
        if (tracker == null) {
            AnalyticsBuilder builder = AnalyticsBuilder.getInstance(instance);
            builder.setDispatchPeriod(1800);
            tracker = builder.newTracker("UA-XXXXXXXXX-X");
            tracker.enableExceptionReporting(true);
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(true);
        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before `getTracker`, because the tracker builder is created from
        // `instance`.
        instance = this;
        // init Analytics Tracker
        getTracker();
    }
}
