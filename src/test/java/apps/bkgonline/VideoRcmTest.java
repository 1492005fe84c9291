/*
 * Runs MainActivity through Robolectric to the home pager's Videos page and checks the video flow:
 * items and videos synced into BkgDatabase from the test server, the grid's item switching and
 * paging, the detail page that downloads a clip to a temporary folder and plays it with ExoPlayer,
 * unlocking by rewarded ad or premium, and handing the saved clip to the live wallpaper service.
 * startOnVideosTab fills controller, main, home and videos; openVideo and downloadedVideo build on
 * it to reach a VideoRcmDetailFragment. tearDown resets the static Unity test fill and premium
 * flag, which some tests set before starting, then destroys the activity.
 */
package apps.bkgonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.Player;
import com.unity3d.ads.UnityAds;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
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
import td368.apps.bkgonline.videorcm.livevideo.VWPService;

/** Issue 11, jobs 1-4: the Videos tab, the video page, unlocking and saving, the live wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class VideoRcmTest {
    /**
     * Upper bound, in milliseconds, for each idleUntil that waits on a condition.
     */
    private static final long WAIT = 20000;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private HomeFragment home;
    private RecommendFragment videos;

    @After
    public void tearDown() {
        UnityAds.setTestFill(false);
        // Premium is held by a singleton, so it is cleared here for the tests that follow.
        PremiumManager.getInstance().setPremiumUser(false);
        controller.pause().stop().destroy();
    }

    @Test
    public void videosTabShowsTheSyncedItemsSwitchesItemAndPages() throws Exception {
        startOnVideosTab();
        // the sync started by HomeFragment.onResume stored the first item's videos from the server
        assertEquals(2, BkgDatabase.VideoTable.countVideos(0, 1));
        assertEquals("Videos 1", videos.currentAlbumText.getText().toString());
        // videoNames skips banner cells, so this compares only the two synced clips in grid order.
        assertEquals(List.of("clip0-1", "clip0-0"), videoNames());

        // opening the item list syncs the next item; the list shows it when opened again
        View header = videos.getView().findViewById(R.id.frameHeaderRcm);
        header.performClick();
        assertTrue(AppTestSupport.idleUntil(() -> BkgDatabase.VideoTable.countVideos(0, 2) == 1, WAIT));
        // The list was filled before the second item's sync ended, so it still shows one item
        // until it is opened again.
        assertEquals(1, videos.albumAdapter.getCount());
        header.performClick();
        // A second tap on the header closes the list.
        assertTrue(AppTestSupport.idleUntil(() -> videos.albumList.getVisibility() == View.GONE, WAIT));

        // 120 more videos for the second item: a first page of 100 and a second one
        SQLiteStatement insert = BkgDatabase.VideoTable.compileInsert();
        for (int i = 1; i <= 120; i++) {
            VideoEntity video = new VideoEntity();
            video.idAlbum = 2;
            video.idData = "extra" + i;
            // indexData runs 1 to 120; the grid lists the highest first, which is why extra120
            // heads the first page.
            video.indexData = i;
            video.typeUrl = 1;
            video.name = "extra" + i;
            video.extension = "mp4";
            video.url = "http://127.0.0.1:8765/videos/clip.mp4";
            video.urlThumb = "http://127.0.0.1:8765/img/v1-0.png";
            BkgDatabase.VideoTable.insertVideo(video, insert);
        }

        header.performClick();
        AppTestSupport.idleUntil(() -> false, 300);
        assertEquals(View.VISIBLE, videos.albumList.getVisibility());
        assertEquals(2, videos.albumAdapter.getCount());
        // Taps the second row (position 1, id 2), switching the grid to item 2.
        videos.albumList.performItemClick(null, 1, 2);
        // Item 2 now holds 121 videos, the 120 extras plus the one synced, so the first page stops
        // at 100.
        assertTrue(AppTestSupport.idleUntil(() -> videoNames().size() == 100, WAIT));
        assertEquals("Videos 2", videos.currentAlbumText.getText().toString());
        assertEquals("extra120", videoNames().get(0));
        // The flag stays false while pages remain and turns true once the last page has been read.
        assertFalse(main.getCurrentVideoFlag());

        // scrolling down to the last cell asks for the next page
        videos.photoGrid.scrollToPosition(videos.photoAdapter.getItemCount() - 20);
        AppTestSupport.idleUntil(() -> false, 300);
        videos.photoGrid.scrollBy(0, 100000);
        // The second page adds the 21 left: 100 + 21 = 121, the synced clip1-0 coming last.
        assertTrue(AppTestSupport.idleUntil(() -> videoNames().size() == 121, WAIT));
        assertEquals("clip1-0", videoNames().get(120));
        assertTrue(main.getCurrentVideoFlag());

        // a grid made while a deferred load runs (one that read no item yet) asks for its page itself
        main.videoPageMap.clear();
        videos.photoAdapter.clearItems();
        // With the page map and cells cleared and recommendLoading set, this grid looks as if made
        // during a deferred load, and loadPhotos must still fetch its own first page of 100.
        main.recommendLoading = true;
        videos.loadPhotos(0, 0, false);
        assertTrue(AppTestSupport.idleUntil(() -> videoNames().size() == 100, WAIT));
    }

    @Test
    public void videoPageDownloadsThenPlaysKeepsTheSoundSettingAndLeavingReleases() throws Exception {
        // as on a slow network: the first item arrives once the tab is shown, the second while the list is open
        startOnVideosTab(true);
        View header = videos.getView().findViewById(R.id.frameHeaderRcm);
        header.performClick();
        // Waits until both items arrive while the list is open, then closes it.
        assertTrue(AppTestSupport.idleUntil(() -> main.pendingRcmList != null && main.pendingRcmList.size() == 2, WAIT));
        header.performClick();
        VideoRcmDetailFragment detail = openVideo(0);
        assertEquals("clip0-1", detail.videoEntity.name);
        assertTrue(AppTestSupport.idleUntil(() -> detail.player != null, WAIT));
        // The clip downloads into MyVideoTmpDL under the files folder, named after the video with
        // its extension.
        File tmpFile = new File(new File(main.getFilesDir(), "MyVideoTmpDL"), "clip0-1.mp4");
        assertEquals(1717, tmpFile.length());
        // The player reads the temporary file, not the server address.
        assertEquals(Uri.fromFile(tmpFile), detail.player.getCurrentMediaItem().localConfiguration.uri);
        assertTrue(AppTestSupport.idleUntil(() -> detail.player.getPlaybackState() == Player.STATE_READY, WAIT));
        assertEquals(View.VISIBLE, detail.binding.playerView.getVisibility());
        assertEquals(View.GONE, detail.binding.progressView.getVisibility());
        // The lock view stays up until the clip is unlocked.
        assertEquals(View.VISIBLE, detail.binding.lockView.getVisibility());

        detail.binding.switchSound.performClick();
        // The sound switch writes its state to preferences at once.
        assertTrue(PreferencesHelper.getInstance(main).prefs.getBoolean("live_wp_vwp_enable_sound", false));

        detail.binding.btnBack.performClick();
        // Runs the back transaction now, so the current fragment can be checked without idling.
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(current() instanceof HomeFragment);
        // Leaving the page releases the player, which drops it to STATE_IDLE.
        assertEquals(Player.STATE_IDLE, detail.player.getPlaybackState());

        // the grid comes back on the same item; leaving before the download ends cancels it, and no player is made
        videos = (RecommendFragment) ((HomeFragment) current()).videoFragment;
        assertTrue(AppTestSupport.idleUntil(() -> videoNames().contains("clip0-0"), WAIT));
        assertEquals("Videos 1", videos.currentAlbumText.getText().toString());
        // The cell's position is looked up in the adapter's items, which can hold banner cells as
        // well as clips.
        int position = videos.photoAdapter.items.indexOf(videos.photoAdapter.items.stream().filter(v -> "clip0-0".equals(v.name)).findFirst().get());
        VideoRcmDetailFragment second = openVideo(position);
        // Loaders are keyed by the clip's file name; fetching it before leaving lets the test see
        // it cancelled.
        PageLoader loader = main.pageLoaders.get("clip0-0.mp4");
        second.binding.btnBack.performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(loader.isCancelled());
        // A second of idling shows no player appears once the download was cancelled.
        AppTestSupport.idleUntil(() -> false, 1000);
        assertNull(second.player);
    }

    @Test
    public void unlockWithoutAnAdGrantsNothing() throws Exception {
        startOnVideosTab();
        VideoRcmDetailFragment detail = downloadedVideo();
        detail.binding.btnSetLiveWP.performClick();
        clickUnlockDialog();
        assertTrue(AppTestSupport.idleUntil(() -> main.getString(R.string.msg_ad_load_failed).equals(ShadowToast.getTextOfLatestToast()), WAIT));
        // A failed ad leaves no saved file, no downloaded row, the lock up and no wallpaper screen
        // started.
        assertFalse(new File(main.getVideoDir(), "clip0-1.mp4").exists());
        assertEquals(0, downloadedRows());
        assertEquals(View.VISIBLE, detail.binding.lockView.getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void unlockWithARewardedAdSavesMarksAndCountsTheVideo() throws Exception {
        UnityAds.setTestFill(true);
        startOnVideosTab();
        // Must run after start, once the activity has read its ad lists.
        adsOn();
        VideoRcmDetailFragment detail = downloadedVideo();
        detail.binding.btnSetLiveWP.performClick();
        clickUnlockDialog();
        // The unlocked clip is saved in MyVideoDL under the files folder.
        File saved = new File(new File(main.getFilesDir(), "MyVideoDL"), "clip0-1.mp4");
        assertTrue(AppTestSupport.idleUntil(() -> saved.exists(), WAIT));
        // Waits without failing, so that a stuck lock fails on the explicit check below.
        AppTestSupport.idleUntil(() -> detail.binding.lockView.getVisibility() == View.GONE, WAIT);
        assertEquals(View.GONE, detail.binding.lockView.getVisibility());
        // Saving moves the clip out of the temporary folder.
        assertFalse(main.getTmpVideoFile("clip0-1.mp4").exists());
        assertEquals(1, downloadedRows());
        assertTrue(detail.videoEntity.isDownloaded());
        assertEquals(1, main.getTotalDownloaded());
        // After saving, the player switches to the saved file.
        assertEquals(Uri.fromFile(saved), detail.player.getCurrentMediaItem().localConfiguration.uri);
    }

    @Test
    public void setLiveWallpaperSavesTheInfoAndOpensTheChooserOrSaysItRuns() throws Exception {
        // Set before start, so the page opens with no lock and no unlock dialog.
        PremiumManager.getInstance().setPremiumUser(true);
        startOnVideosTab();
        VideoRcmDetailFragment detail = downloadedVideo();
        assertEquals(View.GONE, detail.binding.lockView.getVisibility());
        // a premium user saves at once, with no unlock dialog
        detail.binding.btnSetLiveWP.performClick();
        File saved = main.getVideoFile("clip0-1.mp4");
        // peekNextStartedActivity leaves the chooser intent in place for the checks below.
        assertTrue(AppTestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, WAIT));
        assertTrue(saved.exists());
        // The current wallpaper info is stored as JSON, with the saved path under p and the width
        // and height under w and h.
        JSONObject info = new JSONObject(PreferencesHelper.getInstance(main).prefs.getString("live_wp_vwp_current_info", "{}"));
        assertEquals(saved.getAbsolutePath(), info.getString("p"));
        assertEquals(64, info.getInt("w"));
        assertEquals(64, info.getInt("h"));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(new ComponentName(main, VWPService.class), chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        main.liveWallpaperActive = true;
        // Idles past the activity's click throttle before the second tap.
        AppTestSupport.idleUntil(() -> false, 500);
        detail.binding.btnSetLiveWP.performClick();
        AppTestSupport.idleUntil(() -> false, 500);
        // With the wallpaper already active, a tap only toasts load_photo_success and starts
        // nothing.
        assertEquals(main.getString(R.string.load_photo_success), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // where nothing takes the service's own request, the generic chooser; with neither, a toast
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent generic = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "picker";
        picker.activityInfo.name = "Picker";
        // Gives only the generic chooser action a resolver.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(generic, picker);
        detail.launchLiveWallpaper();
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        // With that resolver removed neither intent resolves, so nothing starts and the error
        // toast shows.
        shadowOf(main.getPackageManager()).removeResolveInfosForIntent(generic, "picker");
        detail.launchLiveWallpaper();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.error_wallpaper_chooser), ShadowToast.getTextOfLatestToast());
    }

    private void startOnVideosTab() throws Exception {
        startOnVideosTab(false);
    }

    /** itemsLate: the first video item sync, held until the tab's grid exists, then started as home's onResume does. */
    private void startOnVideosTab(boolean itemsLate) throws Exception {
        AppTestSupport.beginBehindInstallerCheck(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class);
        main = controller.get();
        // Set before setup so home's onResume does not start the first item sync.
        main.rcmFetching = itemsLate;
        controller.setup();
        home = (HomeFragment) current();
        videos = (RecommendFragment) home.videoFragment;
        home.pager.setCurrentItem(1);
        if (itemsLate) {
            assertTrue(AppTestSupport.idleUntil(() -> videos.photoGrid != null, WAIT));
            main.rcmFetching = false;
            // Starts the held sync by hand, as home's onResume would, now that the grid exists.
            main.startVideoDownload("Home.onResume");
        }
        // Ready once the grid has laid out its first cell.
        assertTrue(AppTestSupport.idleUntil(() -> videos.photoGrid != null && videos.photoGrid.findViewHolderForAdapterPosition(0) != null, WAIT));
    }

    /**
     * Ads on: the test install is sideloaded, which leaves the ad lists empty; with the flag off they
     * are read again and their SDKs started, as on a store install.
     */
    private void adsOn() {
        main.disableAds = false;
        main.adConfigs = null;
        main.resetInitFlags();
    }

    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
    }

    /** A tap on the grid's cell at position, as far as the video page's view. */
    private VideoRcmDetailFragment openVideo(int position) {
        // Scrolls first, since a cell far down has no view holder until laid out.
        videos.photoGrid.scrollToPosition(position);
        assertTrue(AppTestSupport.idleUntil(() -> videos.photoGrid.findViewHolderForAdapterPosition(position) != null, WAIT));
        // The tap goes to the image inside the cell, which opens the page.
        videos.photoGrid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image).performClick();
        // Runs the open transaction now, so the current fragment is the new page.
        main.getSupportFragmentManager().executePendingTransactions();
        return (VideoRcmDetailFragment) current();
    }

    /** The first video's page once its download is in the temporary folder and plays. */
    private VideoRcmDetailFragment downloadedVideo() {
        VideoRcmDetailFragment detail = openVideo(0);
        // Ready once the player exists and has reached STATE_READY.
        assertTrue(AppTestSupport.idleUntil(() -> detail.player != null && detail.player.getPlaybackState() == Player.STATE_READY, WAIT));
        // past the activity's 200 ms click throttle
        AppTestSupport.idleUntil(() -> false, 300);
        return detail;
    }

    private void clickUnlockDialog() {
        // Idles past the click throttle and lets the unlock dialog show before it is read.
        AppTestSupport.idleUntil(() -> false, 300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The latest dialog must be the unlock dialog; its positive button starts the unlock.
        assertTrue(dialog instanceof UnlockDialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private List<String> videoNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < videos.photoAdapter.getItemCount(); i++) {
            VideoEntity video = videos.photoAdapter.getItemAt(i);
            // Banner cells are ad slots, not videos, so their names are left out.
            if (!video.isBanner) names.add(video.name);
        }
        return names;
    }

    private long downloadedRows() {
        // Counts rows in the video table whose isDLed column is 1.
        return DatabaseUtils.queryNumEntries(BkgDatabase.getDatabase(), "tblDataVideoRcm", "isDLed=1");
    }
}
