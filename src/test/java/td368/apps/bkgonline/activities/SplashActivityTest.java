package td368.apps.bkgonline.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import apps.bkgonline.AppLauncher;
import apps.bkgonline.AppTestSupport;
import apps.bkgonline.ConfigKey;
import apps.bkgonline.PreferencesHelper;
import apps.bkgonline.R;
import apps.bkgonline.RemoteConfig;
import apps.bkgonline.StoreDialog;
import td368.apps.bkgonline.app.MyApplication;

/**
 * The splash's jobs, each from a start of SplashActivity with the photo server running. Those that
 * lie behind the installer check run on an install the Play Store made (the package manager says so).
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferencesHelper.getInstance(app).prefs;

    @Before
    public void serverUp() throws Exception {
        AppTestSupport.framesFollowTheClock();
        AppTestSupport.startServer();
    }

    private void installedFromStore() {
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
    }

    /** A downloaded config file of the given version, recorded as a download records it. */
    private void configFile(JSONObject values, int version) throws Exception {
        values.put(ConfigKey.ERC_CONFIG_VERSION_DOUBLE.key, version);
        Files.write(new File(app.getFilesDir(), "myDataConfig.json").toPath(), values.toString().getBytes(StandardCharsets.UTF_8));
        prefs.edit().putLong("db_config_ver", version).commit();
    }

    /** Starts the splash and runs it until done holds. */
    private SplashActivity start(Predicate<SplashActivity> done) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(AppTestSupport.idleUntil(() -> done.test(splash), 20000));
        return splash;
    }

    private static Intent opened(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
    }

    @Test
    public void configComesFromTheNewerOfRemoteConfigAndTheDownloadedFile() throws Exception {
        installedFromStore();
        String refresh = ConfigKey.ERC_NUM_S_REFRESH_BANNER_INT.key;
        configFile(new JSONObject().put(refresh, 45), 5);
        start(s -> prefs.contains(refresh));
        assertEquals(45, prefs.getInt(refresh, 0));

        // Remote Config's defaults are version 1
        prefs.edit().remove(refresh).commit();
        configFile(new JSONObject().put(refresh, 45), 0);
        start(s -> prefs.contains(refresh));
        assertEquals(30, prefs.getInt(refresh, 0));
    }

    @Test
    public void offlineTheNetworkIsAskedForWithRetryAndTheWifiSettings() {
        installedFromStore();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        network.setActiveNetworkInfo(null);
        SplashActivity splash = start(s -> AppLauncher.dialog() != null);
        Dialog dialog = AppLauncher.dialog();

        dialog.findViewById(R.id.btnRetry).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(AppTestSupport.idleUntil(dialog::isShowing, 5000));

        dialog.findViewById(R.id.btnOpenSetting).performClick();
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        network.setActiveNetworkInfo(online);
        shadowOf(splash).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(AppTestSupport.idleUntil(() -> opened(splash) != null, 20000));
        assertEquals(MainActivity.class.getName(), opened(splash).getComponent().getClassName());
    }

    @Test
    public void aNewPackageIsOfferedFromTheStoreBeforeTheInstallerCheck() throws Exception {
        configFile(new JSONObject().put(ConfigKey.ERC_NEW_PACKAGE.key, "apps.bkgonline.next"), 5);
        SplashActivity splash = start(s -> AppLauncher.dialog() != null);
        StoreDialog dialog = (StoreDialog) AppLauncher.dialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppTestSupport.idleUntil(splash::isFinishing, 5000));
        assertEquals(Uri.parse("market://details?id=apps.bkgonline.next"), opened(splash).getData());
    }

    @Test
    public void theVerifyKillSwitchHoldsTheAppOnTheSplash() throws Exception {
        installedFromStore();
        String verify = new JSONObject().put("id", "").put("key", "AAAAAAAAAAAAAAAAAAAAAA==").toString();
        configFile(new JSONObject().put(ConfigKey.ERC_ENC_VERIFY_JS.key, verify), 5);
        SplashActivity splash = start(s -> prefs.contains("fb_config_ver"));
        assertNull(AppLauncher.dialog());
        assertNull(opened(splash));
        assertFalse(splash.isFinishing());
        assertFalse(prefs.contains(ConfigKey.ERC_NUM_S_REFRESH_BANNER_INT.key));
    }

    @Test
    public void aBlacklistedDeviceIsTurnedAwayNowAndOnLaterStarts() throws Exception {
        installedFromStore();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-b");
        configFile(new JSONObject().put(ConfigKey.ERC_BLACKLIST.key + "1", "device-a$" + MyApplication.getAndroidDeviceId()), 5);
        SplashActivity splash = start(Activity::isFinishing);
        assertTrue(prefs.getBoolean("isBlackList", false));
        assertNull(opened(splash));

        assertTrue(Robolectric.buildActivity(SplashActivity.class).setup().get().isFinishing());
    }

    @Test
    public void theSettingsAreSavedInOneBatch() {
        installedFromStore();
        List<String> batch = Arrays.asList(ConfigKey.ERC_REAL_VER_APP_INT.key, ConfigKey.ERC_NUM_S_REFRESH_BANNER_INT.key,
                ConfigKey.ERC_ENC_URL_PHOTO_RCM_INFO_JS_ARR.key, ConfigKey.ERC_INTERVAL_TIME_DL_DAILY_INT.key, "max_type_hidden",
                ConfigKey.ERC_TIME_DL_CONFIG_DOUBLE.key);
        List<String> savedAtFirstWrite = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> {
            if (savedAtFirstWrite.isEmpty() && batch.contains(key)) {
                for (String k : batch) if (p.contains(k)) savedAtFirstWrite.add(k);
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(listener);
        start(s -> !savedAtFirstWrite.isEmpty());
        assertEquals(batch, savedAtFirstWrite);

        RemoteConfig remoteConfig = RemoteConfig.getInstance();
        assertEquals(30, prefs.getInt(ConfigKey.ERC_NUM_S_REFRESH_BANNER_INT.key, 0));
        assertEquals(remoteConfig.getString(ConfigKey.ERC_ENC_URL_PHOTO_RCM_INFO_JS_ARR.remoteKey), prefs.getString(ConfigKey.ERC_ENC_URL_PHOTO_RCM_INFO_JS_ARR.key, ""));
        assertEquals(0f, prefs.getFloat(ConfigKey.ERC_INTERVAL_TIME_DL_DAILY_INT.key, -1f), 0f);
        assertEquals(-1, prefs.getInt("max_type_hidden", 0));
    }

    @Test
    public void dailyDownloadCountersAreToppedUpOncePerIntervalToTheAlbumMaximum() {
        installedFromStore();
        // album 0 gets 2 a day, at most 6; album 1 none
        prefs.edit().putInt("dataPhotoId0Ver_countDL", 5).commit();
        start(s -> opened(s) != null);
        assertEquals(6, prefs.getInt("dataPhotoId0Ver_countDL", 0));
        assertFalse(prefs.contains("dataPhotoId1Ver_countDL"));
        assertEquals(1, prefs.getInt("pref_count_update_dl_daily", 0));

        // again within the interval (3 h by default): no top-up
        shadowOf(app).clearNextStartedActivities();
        prefs.edit().putInt("dataPhotoId0Ver_countDL", 1).commit();
        start(s -> opened(s) != null);
        assertEquals(1, prefs.getInt("dataPhotoId0Ver_countDL", 0));
        assertEquals(1, prefs.getInt("pref_count_update_dl_daily", 0));
    }

    @Test
    public void mainActivityOpensOnceAlbumZerosDataIsLoaded() throws Exception {
        installedFromStore();
        // album data that cannot be had: the gate stays shut and the network is asked for
        RemoteConfig remoteConfig = RemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.default_config);
        configFile(new JSONObject()
                .put(ConfigKey.ERC_ENC_DATA_RCM_PHOTO_JS_ARR.key, remoteConfig.getString(ConfigKey.ERC_ENC_DATA_RCM_PHOTO_JS_ARR.remoteKey))
                .put(ConfigKey.ERC_ENC_URL_PHOTO_RCM_INFO_JS_ARR.key, "[\"http://127.0.0.1:8765/albums/none.json\"]"), 5);
        SplashActivity shut = start(s -> AppLauncher.dialog() != null || opened(s) != null);
        assertNull(opened(shut));
        assertNotNull(AppLauncher.dialog().findViewById(R.id.btnRetry));
        assertFalse(prefs.getBoolean("dataPhotoId0Ver_isLoadedVer_0", false));

        // Remote Config's data, which the server has
        configFile(new JSONObject(), 0);
        SplashActivity open = start(s -> opened(s) != null);
        assertTrue(prefs.getBoolean("dataPhotoId0Ver_isLoadedVer_0", false));
        assertEquals(MainActivity.class.getName(), opened(open).getComponent().getClassName());
        assertTrue(open.isFinishing());
    }
}
