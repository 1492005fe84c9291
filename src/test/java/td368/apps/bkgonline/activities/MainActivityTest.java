/*
 * Tests MainActivity's own behaviour under Robolectric. Each test starts from the settings seeded
 * by AppTestSupport.beginBehindInstallerCheck, so the activity begins behind the installer check.
 * Helpers start the activity and then spend both main-looper clock time and real time, so that
 * posted and background work settle before assertions. Fragments are read from the main content
 * frame, back is sent as a key event, and analytics are checked through log entries under the
 * FirebaseAnalytics tag. Preferences are seeded and read directly, and tearDown clears the two
 * premium flags one test sets, so later tests do not start premium.
 */
package td368.apps.bkgonline.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import apps.bkgonline.AdConfigManager;
import apps.bkgonline.AppTestSupport;
import apps.bkgonline.ConfigKey;
import apps.bkgonline.DetailPhotoFragment;
import apps.bkgonline.DownloadFragment;
import apps.bkgonline.HomeFragment;
import apps.bkgonline.HomeState;
import apps.bkgonline.PreferencesHelper;
import apps.bkgonline.PremiumManager;
import apps.bkgonline.R;
import apps.bkgonline.ScreenStateEvent;
import apps.bkgonline.StoreDialog;

/** MainActivity's own jobs, each from MainActivity started behind the installer check. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The app's shared preferences, used to seed settings before a start and to check what the
     * activity stored.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.beginBehindInstallerCheck(RuntimeEnvironment.getApplication());
        prefs = PreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).prefs;
        // Clearing the log means logged() only sees entries written during this test.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // Both flags come from getInstance and would otherwise carry over into the next test.
        PremiumManager.getInstance().setPremiumUser(false);
        AdConfigManager.getInstance().setResetPremium(false);
    }

    private static ActivityController<MainActivity> start() {
        // setup() runs the activity up to resumed; the idle that follows lets the first fragment
        // and any deferred work appear.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** 200 ms of the main looper's clock, then 300 ms of real time for background work. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The condition never holds, so this always spends the whole 300 ms letting background
        // threads finish.
        AppTestSupport.idleUntil(() -> false, 300);
    }

    private static Fragment shown(MainActivity main) {
        // Returns whatever fragment occupies the main frame, or null when there is none.
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
    }

    private static void pressBack(MainActivity main) {
        // Only the key-down event is sent. The idle afterwards lets the resulting fragment change
        // commit before the caller checks it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static StoreDialog storeDialog() {
        // ShadowDialog keeps every dialog shown during the test, including dismissed ones, so
        // isShowing picks the one still open. The method returns null when no StoreDialog is up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof StoreDialog && dialog.isShowing()) return (StoreDialog) dialog;
        }
        return null;
    }

    private static boolean logged(String text) {
        // Matches substrings of the messages, so an event name or a "screen_name=" pair can be
        // found inside a longer logged line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void backGoesFromADetailToItsListToHomeAndOut() {
        MainActivity main = start().get();
        assertTrue(shown(main) instanceof HomeFragment);
        // The wallpaper-set list opens with no home state and is recorded as screen 7.
        main.showWallpaperSet(null);
        idle();
        assertTrue(shown(main) instanceof DownloadFragment);
        assertEquals(7, main.currentFragment);
        main.showDetailFragment(0, null);
        idle();
        assertTrue(shown(main) instanceof DetailPhotoFragment);

        // detail to its list, list to home, home out
        pressBack(main);
        assertTrue(shown(main) instanceof DownloadFragment);
        pressBack(main);
        assertTrue(shown(main) instanceof HomeFragment);
        assertFalse(main.isFinishing());
        // From home, back finishes the activity instead of moving to another screen.
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void recreatedActivityShowsTheSameScreenAndAStaleStateRestartsAtTheSplash() {
        ActivityController<MainActivity> controller = start();
        HomeState home = new HomeState();
        // Page 2 marks this HomeState so the recreated screen can be checked for it.
        home.page = 2;
        controller.get().showWallpaperSet(home);
        idle();
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // The saved bundle nests the activity's state under EXTRA_SAVE_INSTANCE_STATE, holding the
        // current screen number 7.
        assertEquals(7, saved.getBundle("EXTRA_SAVE_INSTANCE_STATE").getInt("extraCurrentFragment"));
        controller.pause().stop().destroy();
        // Rebuilding from the same bundle restores the download list together with the HomeState
        // it was shown with.
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        idle();
        // the same screen with the home state it was opened with
        assertEquals(2, ((DownloadFragment) shown(recreated)).getHomeState().page);
        assertEquals(7, recreated.currentFragment);

        // a state saved two hours ago, with a one-hour limit
        prefs.edit().putFloat(ConfigKey.ERC_MAX_TIME_SAVE_STATE_DOUBLE.key, 1f).commit();
        // 2 * 3600 * 1000 = 7,200,000 ms back, which is past the limit of 1 set just above. The
        // activity therefore drops the state, finishes and starts the splash instead.
        saved.putLong("timeSaveState", System.currentTimeMillis() - 2 * 3600 * 1000L);
        MainActivity stale = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertTrue(stale.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(stale).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rateDialogOnTheFifthHomeViewMarksRatedAndFallsBackToTheStore() {
        prefs.edit().putBoolean("pref_is_show_request_review", true).commit();
        MainActivity main = start().get();
        // the home screen's view was the first call
        for (int i = 2; i < 5; i++) {
            // Calls 2, 3 and 4 stay below the count that shows the prompt, so no dialog is built
            // and rateDialog stays null.
            main.showRateDialog();
            assertNull(main.rateDialog);
        }
        // The fifth counted view is the one that builds and shows the dialog.
        main.showRateDialog();
        Dialog rate = main.rateDialog;
        assertTrue(rate.isShowing());
        ((CheckBox) rate.findViewById(R.id.skip)).setChecked(false);
        // With skip unchecked, OK records the app as rated and turns the review request off.
        rate.findViewById(R.id.btnOk).performClick();
        assertTrue(prefs.getBoolean("pref_has_rated", false));
        assertFalse(prefs.getBoolean("pref_is_show_request_review", true));

        // no Play Store service here: the review flow fails and the store page opens
        AppTestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
        // The wait above only peeked, leaving the intent queued; this call takes it off the queue.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + main.getPackageName()), store.getData());
        // The failed review flow is reported through analytics under the InAppReviewErr name.
        assertTrue(logged("InAppReviewErr"));
    }

    @Test
    public void forcedUpdatePromptOpensTheStoreAndFinishes() {
        // installed version 3, new version 4 required
        prefs.edit().putInt(ConfigKey.ERC_VER_APP_INT.key, 4).putInt(ConfigKey.ERC_REQUIRE_VER_APP_INT.key, 4).commit();
        // Both the current and the required version are 4, above the installed 3, so the start
        // shows the store prompt.
        MainActivity main = start().get();
        StoreDialog update = storeDialog();
        assertNotNull(update);
        // The prompt cannot be cancelled, so back or an outside tap does not close it.
        assertFalse(shadowOf(update).isCancelable());
        // The positive button opens the app's store page and finishes the activity.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("market://details?id=" + main.getPackageName()), shadowOf(main).getNextStartedActivity().getData());
        assertTrue(main.isFinishing());
    }

    @Test
    public void configRefreshWithItsHiddenUrlEmptyDownloadsNothing() {
        MainActivity main = start().get();
        // A full second of real time gives any refresh the chance to run. With its URL empty, no
        // config file appears and the download time stays 0.
        AppTestSupport.idleUntil(() -> false, 1000);
        assertFalse(new File(main.getFilesDir(), "myDataConfig.json").exists());
        assertEquals(0L, prefs.getLong("last_time_dl_db_config", 0L));
    }

    @Test
    public void analyticsCountLoginsInstallAndScreenTime() {
        ActivityController<MainActivity> first = start();
        // The installed version code here is 3, and the first start stores it as both the
        // first-install and the current version.
        assertEquals(3, prefs.getInt("version_code_first_install", 0));
        assertEquals(3, prefs.getInt("current_version_code", 0));
        assertEquals(1, prefs.getInt("pref_count_login", 0));
        assertTrue(logged("FirstOpen"));
        // screen views come from the shown screen through setActivityTag
        first.get().showWallpaperSet(null);
        idle();
        // The shown screen's name reaches analytics as a screen_name value.
        assertTrue(logged("screen_name=" + first.get().getScreenName()));

        // A screen-on time of 65 set before destroy shows up in the stored total, proving the
        // destroy adds it.
        first.get().screenOnTime = 65;
        first.pause().stop().destroy();
        assertTrue(prefs.getLong("pref_last_time_logout", 0L) > 0L);
        assertTrue(prefs.getLong("total_time_screen_on", 0L) >= 65L);

        // A second start in the same process counts a second login and is logged as ReOpen.
        start();
        assertEquals(2, prefs.getInt("pref_count_login", 0));
        assertTrue(logged("ReOpen"));
    }

    @Test
    public void premiumSwitchDropsTheAdLaidLists() {
        MainActivity main = start().get();
        // Waits up to 10 s for the photo lists to load, so the null check below shows the switch
        // clearing real data.
        AppTestSupport.idleUntil(() -> main.photoListMap != null && !main.photoListMap.isEmpty(), 10000);
        // A non-null recommendList makes its clearing observable.
        main.recommendList = new ArrayList<>();
        PremiumManager.getInstance().setPremiumUser(true);

        // After premium is switched on, this call drops both ad-laid lists and clears the
        // reset-premium request.
        main.showFragment(null);
        assertNull(main.photoListMap);
        assertNull(main.recommendList);
        assertFalse(AdConfigManager.getInstance().shouldResetPremium(main));
    }

    @Test
    public void liveWallpaperStateFollowsTheServicesStickyEvent() {
        // Posted as sticky before the start, so the activity receives it as soon as it subscribes.
        EventBus.getDefault().postSticky(new ScreenStateEvent(true));
        MainActivity main = start().get();
        assertTrue(prefs.getBoolean("live_wp_vwp_is_active", false));
        // A live wallpaper turning active is announced with the load-success toast.
        assertEquals(main.getString(R.string.load_photo_success), ShadowToast.getTextOfLatestToast());

        // A sticky event posted while the activity runs updates both the field and the stored
        // flag.
        EventBus.getDefault().postSticky(new ScreenStateEvent(false));
        assertFalse(main.liveWallpaperActive);
        assertFalse(prefs.getBoolean("live_wp_vwp_is_active", true));
        // Removing the sticky events keeps them from reaching activities in later tests.
        EventBus.getDefault().removeAllStickyEvents();
    }
}
