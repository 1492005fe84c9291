/*
 * Checks that photo and video data sync from the local stub server into BkgDatabase, the
 * preferences and the files directory through MainActivity and PhotoRcmLoader under Robolectric.
 * Each test builds a fresh activity and passes it behind the installer check before any sync call.
 * Async calls report through callbacks or activity flags, and the tests idle the main looper
 * through AppTestSupport.idleUntil until those change. The video test calls startVideoDownload
 * three times and reads the pending list between calls, so its assertions depend on that order.
 */
package apps.bkgonline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import td368.apps.bkgonline.activities.MainActivity;

/** Photo and video data sync from the running stub server into the database, as the app's settings point it. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // get() hands back the instance without calling setup, so the home screen is not started
        // and tests call the activity's methods directly.
        activity = Robolectric.buildActivity(MainActivity.class).get();
        // Must run before any sync call, since every test below downloads from the server through
        // the settings it leaves.
        AppTestSupport.beginBehindInstallerCheck(activity);
    }

    /**
     * Fails the test if done is still false after about ten seconds of idling.
     */
    private static void await(BooleanSupplier done) {
        assertTrue(AppTestSupport.idleUntil(done, 10000));
    }

    /**
     * Syncs the first 3 albums and waits for the callback; result stays null until it fires, which
     * is why the wait tests for null rather than for true.
     */
    private Boolean syncPhotos(PhotoRcmLoader loader) throws InterruptedException {
        AtomicReference<Boolean> result = new AtomicReference<>();
        loader.checkDlDataRcmPhoto(activity, 3, result::set);
        await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void aUrlPrefixAskedForBeforeTheHelperHasReadTheSettingsIsReadThen() {
        // the activity hands its helper out before init, and album downloads ask side by side
        activity.urlPrefixHelper = new UrlPrefixHelper();
        // A helper that has not read the settings yet must still build album 1's full address,
        // ending in album1.json.
        assertEquals("http://127.0.0.1:8765/albums/album1.json", activity.getUrlPrefix(1));
    }

    @Test
    public void photoSyncStoresEachAlbumAndShowsTheFirstLimitPhotos() throws Exception {
        PhotoRcmLoader loader = new PhotoRcmLoader();
        // The first sync reports true because there is data to store.
        assertTrue(syncPhotos(loader));

        // album 0: six photos, the first four (its limit) shown at once with indexes 0..3
        ArrayList<ImageItem> shown = BkgDatabase.PhotoTable.loadDownloadedList(activity, 0, 0, 100, 0);
        assertEquals(4, shown.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(i, shown.get(i).indexPhoto);
            assertEquals("a0-" + i + ".jpg", shown.get(i).name);
            assertEquals("http://127.0.0.1:8765/img/a0-" + i + ".png", shown.get(i).url);
        }
        // The other two of album 0's six photos are stored but not downloaded: 6 total minus the 4
        // shown.
        assertEquals(2, BkgDatabase.PhotoTable.countUndownloaded(0, 0, 0));
        assertEquals(3, BkgDatabase.PhotoTable.loadDownloadedList(activity, 2, 0, 100, 0).size());
        // Version 0 of album 0 is flagged loaded, and no dataPhotoId0Ver0.json is left behind in
        // the files directory.
        assertTrue(PreferencesHelper.getInstance(activity).getBoolean("dataPhotoId0Ver_isLoadedVer_0"));
        assertFalse(new File(activity.getFilesDir(), "dataPhotoId0Ver0.json").exists());

        // every album is at its latest version now: nothing is pending, nothing is written twice
        assertEquals(3, loader.getLoadedAlbums(activity).size());
        // A second loader finds nothing pending and reports false; album 0 still counting 6 photos
        // shows no row was inserted twice.
        assertFalse(syncPhotos(new PhotoRcmLoader()));
        assertEquals(6, BkgDatabase.PhotoTable.countPhotos(0, 0));
    }

    @Test
    public void videoSyncStoresOneItemAtFirstThenTheRest() throws Exception {
        // The first call stores only one item: album 1's version flag is set while album 2's stays
        // false, and one entry is pending.
        activity.startVideoDownload("test");
        await(() -> !activity.rcmFetching);
        assertTrue(PreferencesHelper.getInstance(activity).getBoolean("videoRcm1_videoRcmIsLoadedVer_0"));
        assertFalse(PreferencesHelper.getInstance(activity).getBoolean("videoRcm2_videoRcmIsLoadedVer_0"));
        assertEquals(1, activity.pendingRcmList.size());

        // The second call brings the rest, making two pending entries.
        activity.startVideoDownload("test");
        await(() -> !activity.rcmFetching);
        assertEquals(2, activity.pendingRcmList.size());
        // Reads the first pending entry's page from its start; it holds two videos, the first
        // being clip0-1.
        VideoPage page = BkgDatabase.VideoTable.loadVideoPageFromStart(activity, activity.pendingRcmList.get(0), 100, 0, 0);
        assertEquals(2, page.items.size());
        VideoEntity video = page.items.get(0);
        assertEquals("clip0-1.mp4", video.getFileName());
        assertEquals("http://127.0.0.1:8765/videos/clip.mp4", video.url);
        assertEquals("http://127.0.0.1:8765/img/v0-1.png", video.urlThumb);
        assertEquals(1, BkgDatabase.VideoTable.countVideos(0, 2));

        activity.startVideoDownload("test");
        await(() -> !activity.rcmFetching);
        // A third call finds nothing more to fetch and sets noMoreRcm.
        assertTrue(activity.noMoreRcm);
    }

    @Test
    public void videoDownloadLandsWholeOrNotAtAll() throws Exception {
        VideoEntity video = new VideoEntity();
        video.url = "http://127.0.0.1:8765/videos/clip.mp4";
        video.name = "clip0-0";
        video.extension = "mp4";
        video.length = 1717;
        AtomicReference<Boolean> done = new AtomicReference<>();
        // Success counts only when the callback reports downloaded and the file holds exactly the
        // item's 1717 bytes.
        activity.downloadVideo(video, (guid, isDownloaded, file) -> done.set(isDownloaded && file.length() == 1717));
        await(() -> done.get() != null);
        assertTrue(done.get());
        // The loader for the finished download is gone, leaving pageLoaders empty.
        assertTrue(activity.pageLoaders.isEmpty());

        // a body of another length than the item gives is not kept
        video.name = "clip0-1";
        video.length = 2000;
        done.set(null);
        // Here done becomes true if the call reports success or leaves any file behind; the assert
        // needs both to be false.
        activity.downloadVideo(video, (guid, isDownloaded, file) -> done.set(isDownloaded || file.exists()));
        await(() -> done.get() != null);
        assertFalse(done.get());
        // The temp video directory still holds only the first clip, so nothing was kept as
        // clip0-1.mp4.
        assertArrayEquals(new String[]{"clip0-0.mp4"}, activity.getTmpVideoDir().list());
    }
}
