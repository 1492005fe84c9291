/*
 * Runs MainActivity through Robolectric to the home pager's third page, where the settings
 * fragment sits, and checks its share and rate intents, the rewarded-ad flow that earns and spends
 * skip-ad credits, and the recommended-apps section. Each test calls startOnSettingsTab, which
 * fills controller, main and settings, and it must come before any click or view lookup. Clicks go
 * through the private click helper, whose fixed idle lets the handler run before assertions read
 * intents, toasts or preferences. tearDown switches the static Unity test fill off and destroys
 * the activity, so one test's ad setup does not carry into the next.
 */
package apps.bkgonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.unity3d.ads.UnityAds;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import td368.apps.bkgonline.activities.MainActivity;

/** Issue 12, jobs 1, 2, 4 and 5: the settings tab's share, rate, skip-ad credits and recommended apps. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Upper bound, in milliseconds, for each idleUntil that waits on a condition; the fixed 300 ms
     * pauses do not use it.
     */
    private static final long WAIT = 20000;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private SettingsFragment settings;

    @After
    public void tearDown() {
        // Test fill is static on UnityAds, so a test that turned it on would otherwise leave it on
        // for the tests after it.
        UnityAds.setTestFill(false);
        // Pause, stop and destroy run in that order so the activity and its fragments are torn
        // down before the next test builds a new MainActivity.
        controller.pause().stop().destroy();
    }

    @Test
    public void shareSendsTheAppNameWithItsStoreLink() throws Exception {
        startOnSettingsTab();
        click(R.id.btnShare);
        // getNextStartedActivity pops the oldest intent the activity started; the click helper's
        // idle has already let the share handler run.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The expected text is msg_sharing formatted with the app name and the https store link
        // for apps.bkgonline, so changing either format argument breaks this check.
        assertEquals(main.getString(R.string.msg_sharing, main.getString(R.string.app_name),
                "https://play.google.com/store/apps/details?id=apps.bkgonline"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensTheStorePage() throws Exception {
        startOnSettingsTab();
        click(R.id.btnRate);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Rate uses the market scheme, unlike the https link in the share text.
        assertEquals(Uri.parse("market://details?id=apps.bkgonline"), store.getData());
    }

    @Test
    public void rewardedAdWithoutFillGrantsNoCredit() throws Exception {
        startOnSettingsTab();
        watchRewardedAd();
        // With no test fill the rewarded ad cannot load; the wait ends once the latest toast is
        // msg_ad_load_failed.
        assertTrue(AppTestSupport.idleUntil(() -> main.getString(R.string.msg_ad_load_failed).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        assertEquals(0, main.countSkipAd);
        assertEquals(0, PreferencesHelper.getInstance(main).prefs.getInt("count_skip_ad", 0));
    }

    @Test
    public void rewardedAdEarnsCreditsThatTheNextInterstitialSpends() throws Exception {
        // Fill is switched on before the activity is built, so the ad setup that follows sees it.
        UnityAds.setTestFill(true);
        startOnSettingsTab();
        // ads on, as on a store install (the test install is sideloaded, and its ad lists are empty)
        main.disableAds = false;
        main.adConfigs = null;
        main.resetInitFlags();
        // the default config's one credit an ad, offered before the ad
        int amount = AdConfigManager.getInstance().getRewardAmount(main);
        // With amount 1, the label reads msg_rewarded_ad_other formatted with 1 before any ad is
        // watched.
        assertEquals(1, amount);
        TextView credits = settings.getView().findViewById(R.id.tvMsgSkipAd);
        assertEquals(main.getString(R.string.msg_rewarded_ad_other, amount), credits.getText().toString());

        watchRewardedAd();
        assertTrue(AppTestSupport.idleUntil(() -> main.countSkipAd == amount, WAIT));
        assertEquals(amount, PreferencesHelper.getInstance(main).prefs.getInt("count_skip_ad", 0));
        assertEquals(main.getString(R.string.msg_skip_ad_other, amount), ShadowToast.getTextOfLatestToast());
        // The label shows the credits held plus one ad's reward: one credit held plus amount 1
        // gives 2.
        assertEquals(main.getString(R.string.msg_rewarded_ad_other, 2 * amount), credits.getText().toString());

        // an interstitial's turn on a page change spends a credit instead of the ad
        for (int turn = 0; turn < 10 && main.countSkipAd == amount; turn++) {
            // Not every call is an interstitial's turn, so the loop keeps calling until the count
            // drops, capped at ten calls so it cannot spin forever.
            main.onNavigateAd();
        }
        // Lets the toast and the preference write from the spent credit finish before the checks
        // read them.
        AppTestSupport.idleUntil(() -> false, 300);
        // One credit spent: amount 1 minus 1 leaves 0, and the label then shows 0 plus 1, which is
        // 2 * amount - 1.
        assertEquals(amount - 1, main.countSkipAd);
        assertEquals(amount - 1, PreferencesHelper.getInstance(main).prefs.getInt("count_skip_ad", 0));
        assertEquals(main.getString(R.string.msg_skipped_ad), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.msg_rewarded_ad_other, 2 * amount - 1), credits.getText().toString());
    }

    @Test
    public void recommendedAppsShowTheOnesTheDeviceQualifiesForAndMarkInstalledOnes() throws Exception {
        PackageInfo editor = new PackageInfo();
        editor.packageName = "com.example.editor";
        // Registers a package with the shadow package manager, so the app list sees the editor as
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(editor);
        startOnSettingsTab();
        View section = settings.getView().findViewById(R.id.vAppRecommend);
        assertTrue(AppTestSupport.idleUntil(() -> section.getVisibility() == View.VISIBLE, WAIT));
        // the default list's clock app needs three logins; this is the first
        LinearLayout rows = settings.getView().findViewById(R.id.llContainerAppRecommend);
        // Only the editor qualifies on this first login, so the container holds a single row.
        assertEquals(1, rows.getChildCount());
        assertEquals("com.example.editor", ((AppRecommendView) rows.getChildAt(0)).app.packageName);
        // An installed app gets an Installed-prefixed preference with its package name; the clock,
        // never shown, gets none.
        assertTrue(PreferencesHelper.getInstance(main).prefs.getBoolean("Installedcom.example.editor", false));
        assertTrue(!PreferencesHelper.getInstance(main).prefs.contains("Installedcom.example.clock"));

        main.putBoolPref(ConfigKey.ERC_HIDE_RCM_APP_BOOL.key, true);
        // Reloads at once with the hide flag set; the section is GONE without any wait.
        settings.loadAppRecommendations();
        assertEquals(View.GONE, section.getVisibility());
    }

    private void startOnSettingsTab() throws Exception {
        // Must run before the activity is built so its startup checks pass.
        AppTestSupport.beginBehindInstallerCheck(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
        settings = (SettingsFragment) home.settingsFragment;
        // Page 2 of the home pager is the settings tab; the fragment's view stays null until the
        // pager creates it.
        home.pager.setCurrentItem(2);
        assertTrue(AppTestSupport.idleUntil(() -> settings.getView() != null, WAIT));
        // past the activity's 200 ms click throttle
        AppTestSupport.idleUntil(() -> false, 300);
    }

    private void click(int id) {
        settings.getView().findViewById(id).performClick();
        AppTestSupport.idleUntil(() -> false, 300);
    }

    /** The reward button, then the confirm dialog's watch button. */
    private void watchRewardedAd() {
        click(R.id.btnRewardedAd);
        // The confirm dialog is the latest one shown; its message carries the same reward amount
        // the config gives.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.msg_confirm_watch_rewarded_ad, AdConfigManager.getInstance().getRewardAmount(main)),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts the ad; its outcome is checked by each caller.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
