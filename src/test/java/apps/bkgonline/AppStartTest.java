/*
 * Drives the app's two entry paths under Robolectric. From the launcher intent, a sideloaded
 * install stops at the splash's store dialog, and its positive button finishes the splash and
 * opens the store listing. From behind the installer check, the home screen shows its tabs and
 * draws album photos. AppLauncher does the starting, and AppTestSupport supplies the stepwise
 * looper wait.
 */
package apps.bkgonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import td368.apps.bkgonline.activities.MainActivity;
import td368.apps.bkgonline.activities.SplashActivity;

/** The two starts of AppLauncher: from the launcher intent, and from behind the installer check. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartOfASideloadedInstallEndsAtTheStoreDialog() throws Exception {
        Activity splash = AppLauncher.launch();
        assertTrue(splash instanceof SplashActivity);
        AlertDialog dialog = (AlertDialog) AppLauncher.dialog();
        // The dialog's message view must hold the store-install text, which shows the splash chose
        // this branch.
        assertEquals(splash.getString(R.string.msg_need_install_from_store), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // nothing behind the check ran
        assertFalse(PreferencesHelper.getInstance(splash).prefs.contains(ConfigKey.ERC_NUM_S_REFRESH_BANNER_INT.key));

        // Pressing the positive button is the only action taken; everything after it comes from
        // the splash's own handling.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper in steps for up to 5 s of real time, because finishing can come after
        // queued work rather than inside the click.
        assertTrue(AppTestSupport.idleUntil(splash::isFinishing, 5000));
        // The splash's last act is to start the store details link for this package.
        assertEquals(Uri.parse("market://details?id=apps.bkgonline"), shadowOf(splash).getNextStartedActivity().getData());
    }

    @Test
    public void behindTheInstallerCheckHomeShowsThreeTabsAndTheAlbumsPhotos() throws Exception {
        // Starts MainActivity with the state the splash would have left, skipping the splash
        // itself.
        MainActivity main = AppLauncher.launchBehindInstallerCheck();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        // A count above zero shows that album photos were loaded and drawn, not only that the tabs
        // exist.
        assertTrue(AppLauncher.photosDrawn(main) > 0);
    }
}
