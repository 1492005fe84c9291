/*
 * Checks the application's startup state and its cached device lookups under Robolectric. Each
 * test clears the static caches on MyApplication first, so every lookup starts from nothing and
 * must go through detection or the saved preference. The tests cover the analytics tracker setup,
 * the device id, the user country and the lock-screen support flag. For the last three, each test
 * checks the order in which detection and saved preferences decide the value, and checks what gets
 * written back.
 */
package td368.apps.bkgonline.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Map;

import apps.bkgonline.AnalyticsBuilder;
import apps.bkgonline.ConfigKey;
import apps.bkgonline.PreferencesHelper;
import td368.apps.bkgonline.secrets.SecretUtils;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    private MyApplication app;
    private PreferencesHelper prefs;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        prefs = PreferencesHelper.getInstance(app);
        // Reset to their unset values (null, and -1 for the lock-screen flag) so a value cached by
        // an earlier test cannot answer for this one.
        MyApplication.deviceId = null;
        MyApplication.userCountry = null;
        MyApplication.lockScreenSupport = -1;
    }

    @Test
    public void applicationStartsWithTrackerAndScreenViews() {
        assertSame(app, MyApplication.instance);
        // The dispatch period is in seconds, so the application asks for a dispatch every 1800
        // seconds.
        assertEquals(1800, AnalyticsBuilder.getInstance(app).dispatchPeriod);
        MyApplication.trackScreen("Home");
        // The tracker keeps every hit in memory in send order, so the last entry is the screen
        // view just sent; "&cd" is where the tracker writes the screen name.
        Map<String, String> hit = MyApplication.getTracker().sentHits.get(MyApplication.getTracker().sentHits.size() - 1);
        assertEquals("1.0.Home", hit.get("&cd"));
        assertEquals("screenview", hit.get("&t"));
    }

    @Test
    public void deviceIdIsReadOnceAndKept() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "first-id");
        assertEquals("first-id", MyApplication.getAndroidDeviceId());
        assertEquals("first-id", prefs.getString("pref_device_id"));
        // Clearing the cache and changing ANDROID_ID shows that the saved preference, not the
        // system value, answers the second call.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "second-id");
        MyApplication.deviceId = null;
        assertEquals("first-id", MyApplication.getAndroidDeviceId());
    }

    @Test
    public void userCountryFallsBackFromNetworkToSimToLocale() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkCountryIso("vn");
        shadowOf(tm).setSimCountryIso("us");
        // The network country wins over the SIM and is upper-cased: "vn" becomes "VN".
        assertEquals("VN", MyApplication.getUserCountry());
        assertEquals("VN", prefs.getString("pref_user_country"));

        // Both the saved preference and the static cache must be cleared, since either would
        // answer before detection runs, as the last block shows.
        prefs.putString("pref_user_country", "");
        MyApplication.userCountry = null;
        shadowOf(tm).setNetworkCountryIso("");
        // With an empty network country the SIM's "us" is used.
        assertEquals("US", MyApplication.getUserCountry());

        prefs.putString("pref_user_country", "");
        MyApplication.userCountry = null;
        shadowOf(tm).setSimCountryIso("");
        // With both telephony values empty the country comes from the resource configuration's
        // locale.
        assertEquals(app.getResources().getConfiguration().locale.getCountry(), MyApplication.getUserCountry());

        // a saved country wins over detection
        prefs.putString("pref_user_country", "JP");
        MyApplication.userCountry = null;
        shadowOf(tm).setNetworkCountryIso("fr");
        assertEquals("JP", MyApplication.getUserCountry());
    }

    @Test
    public void lockScreenSupportFollowsTheMakerListAndIsCached() throws Exception {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("A2");
        // no entry for the maker: undecided, nothing saved
        assertFalse(MyApplication.isLockScreenSupported());
        // -1 is the default passed to getInt, so this proves no answer was written.
        assertEquals(-1, prefs.getInt("IsNotSupportLockScreen", -1));

        prefs.putString(ConfigKey.ERC_LIST_DIS_FUNC_LOCK_SCREEN.key, new JSONObject().put("Acme", "$A1$$A2$").toString());
        MyApplication.resetLockScreenSupport();
        // Model "A2" is in Acme's list, which gives false and saves 0.
        assertFalse(MyApplication.isLockScreenSupported());
        assertEquals(0, prefs.getInt("IsNotSupportLockScreen", -1));

        // the saved answer is kept even when the list changes
        prefs.putString(ConfigKey.ERC_LIST_DIS_FUNC_LOCK_SCREEN.key, new JSONObject().put("Acme", "$B1$").toString());
        MyApplication.resetLockScreenSupport();
        // The list no longer holds A2, yet the saved 0 still decides.
        assertFalse(MyApplication.isLockScreenSupported());

        // Only when both the saved value and the cache are cleared is the new list read; without
        // A2 in it, the answer is true.
        prefs.putInt("IsNotSupportLockScreen", -1);
        MyApplication.resetLockScreenSupport();
        assertTrue(MyApplication.isLockScreenSupported());
    }

    @Test
    public void hiddenStringsReadAsEmpty() {
        SecretUtils secrets = SecretUtils.obtain();
        // Expects an empty result and no test-device match under the test application.
        assertEquals("", secrets.decrypt(app, "c29tZXRoaW5n"));
        assertFalse(secrets.checkTestDevice(app));
    }
}
