package td368.apps.bkgonline.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import apps.bkgonline.ConfigReader;
import apps.bkgonline.JsonConfig;
import apps.bkgonline.PreferencesHelper;
import apps.bkgonline.R;
import apps.bkgonline.StoreDialog;
import td368.apps.bkgonline.app.MyApplication;

/**
 * The splash's jobs. Those before the installer check run from a full start of SplashActivity;
 * those behind it begin behind it: the splash's saved settings seeded, the activity created with
 * its config load (and so the installer check) cancelled, then its own methods that run after
 * the check called directly. No test makes the Play Store the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferencesHelper.getInstance(app).prefs;

    @Before
    public void serverUp() throws Exception {
        AppTestSupport.endEarlierTestsWork();
        AppTestSupport.framesFollowTheClock();
        AppTestSupport.startServer();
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

    /** A splash created behind the installer check: settings seeded, its delayed config load removed. */
    private SplashActivity behindTheCheck() throws Exception {
        AppTestSupport.beginBehindInstallerCheck(app);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        splash.handler.removeCallbacksAndMessages(null);
        return splash;
    }

    private static Intent opened(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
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
        String verify = new JSONObject().put("id", "").put("key", "AAAAAAAAAAAAAAAAAAAAAA==").toString();
        configFile(new JSONObject().put(ConfigKey.ERC_ENC_VERIFY_JS.key, verify), 5);
        SplashActivity splash = start(s -> prefs.contains("fb_config_ver"));
        // not even the installer check's dialog: the kill-switch stops the start before it
        assertNull(AppLauncher.dialog());
        assertNull(opened(splash));
        assertFalse(splash.isFinishing());
        assertFalse(prefs.contains(ConfigKey.ERC_NUM_S_REFRESH_BANNER_INT.key));
    }

    @Test
    public void theConfigSourceWithTheNewerValuesIsChosen() throws Exception {
        SplashActivity splash = behindTheCheck();
        // the first key that differs decides: the app version before the real app version
        JsonConfig remote = new JsonConfig(new JSONObject().put(ConfigKey.ERC_VER_APP_INT.key, 3).put(ConfigKey.ERC_REAL_VER_APP_INT.key, 9));
        ConfigReader file = new JsonConfig(new JSONObject().put(ConfigKey.ERC_VER_APP_INT.key, 4).put(ConfigKey.ERC_REAL_VER_APP_INT.key, 3));
        boolean[] isRemote = new boolean[1];
        String[] tag = new String[1];
        assertSame(file, splash.selectConfigSource(remote, file, true, isRemote, tag));
        assertFalse(isRemote[0]);
        assertEquals(ConfigKey.ERC_VER_APP_INT.key, tag[0]);
        assertSame(file, splash.selectConfigSource(file, remote, false, isRemote, tag));
        assertFalse(isRemote[0]);

        // all the same: Remote Config's
        assertSame(remote, splash.selectConfigSource(remote, new JsonConfig(new JSONObject(remote.json.toString())), true, isRemote, tag));
        assertTrue(isRemote[0]);
        assertEquals("FbSameValue", tag[0]);
    }

    @Test
    public void offlineTheNetworkIsAskedForWithRetryAndTheWifiSettings() throws Exception {
        SplashActivity splash = behindTheCheck();
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        network.setActiveNetworkInfo(null);
        splash.loadConfigFromDb();
        Dialog dialog = AppLauncher.dialog();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.btnRetry).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(AppTestSupport.idleUntil(dialog::isShowing, 5000));

        // back from the Wi-Fi settings the config is fetched again: still offline, the dialog again
        dialog.findViewById(R.id.btnOpenSetting).performClick();
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        shadowOf(splash).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(AppTestSupport.idleUntil(dialog::isShowing, 5000));
        assertNull(opened(splash));
    }

    @Test
    public void aBlacklistedDeviceIsTurnedAwayNowAndOnLaterStarts() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-b");
        SplashActivity splash = behindTheCheck();
        ConfigReader config = new JsonConfig(new JSONObject().put(ConfigKey.ERC_BLACKLIST.key + "1", "device-a$" + MyApplication.getAndroidDeviceId()));
        assertTrue(splash.checkBlacklist(config));
        assertTrue(splash.isFinishing());
        assertTrue(prefs.getBoolean("isBlackList", false));
        assertNull(opened(splash));

        assertTrue(Robolectric.buildActivity(SplashActivity.class).setup().get().isFinishing());
    }

    @Test
    public void dailyDownloadCountersAreToppedUpOncePerIntervalToTheAlbumMaximum() throws Exception {
        SplashActivity splash = behindTheCheck();
        // album 0 gets 2 a day, at most 6; album 1 none
        prefs.edit().putInt("dataPhotoId0Ver_countDL", 5).commit();
        assertTrue(splash.isDailyUpdateDue());
        splash.updateDailyCounters();
        assertEquals(6, prefs.getInt("dataPhotoId0Ver_countDL", 0));
        assertFalse(prefs.contains("dataPhotoId1Ver_countDL"));
        assertEquals(1, prefs.getInt("pref_count_update_dl_daily", 0));

        // again within the interval (3 h by default): no top-up
        prefs.edit().putInt("dataPhotoId0Ver_countDL", 1).commit();
        assertFalse(splash.isDailyUpdateDue());
        splash.updateDailyCounters();
        assertEquals(1, prefs.getInt("dataPhotoId0Ver_countDL", 0));
        assertEquals(1, prefs.getInt("pref_count_update_dl_daily", 0));
    }

    @Test
    public void mainActivityOpensOnceAlbumZerosDataIsLoaded() throws Exception {
        // album data that cannot be had: the gate stays shut and the network is asked for
        AppTestSupport.beginBehindInstallerCheck(app);
        prefs.edit().putString(ConfigKey.ERC_ENC_URL_PHOTO_RCM_INFO_JS_ARR.key, "[\"http://127.0.0.1:8765/albums/none.json\"]").commit();
        SplashActivity shut = Robolectric.buildActivity(SplashActivity.class).create().get();
        shut.handler.removeCallbacksAndMessages(null);
        shut.loadConfigFromDb();
        assertTrue(AppTestSupport.idleUntil(() -> AppLauncher.dialog() != null || opened(shut) != null, 20000));
        assertNull(opened(shut));
        assertNotNull(AppLauncher.dialog().findViewById(R.id.btnRetry));
        assertFalse(prefs.getBoolean("dataPhotoId0Ver_isLoadedVer_0", false));

        // the default config's data, which the server has
        SplashActivity open = behindTheCheck();
        open.loadConfigFromDb();
        assertTrue(AppTestSupport.idleUntil(() -> opened(open) != null, 20000));
        assertTrue(prefs.getBoolean("dataPhotoId0Ver_isLoadedVer_0", false));
        assertEquals(MainActivity.class.getName(), opened(open).getComponent().getClassName());
        assertTrue(open.isFinishing());
    }
}
