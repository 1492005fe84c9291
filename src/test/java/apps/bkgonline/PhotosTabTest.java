/*
 * Drives the home screen's Photos tab and the album pager on MainActivity with helpers of its own.
 * beforeHome builds the activity without setup, passes the installer check and can sync the first
 * albums; some tests then add shown rows or preferences before startHome runs setup. photosTab
 * waits until the grid has laid out photos, and later steps read photoAdapter, the grid's layout
 * manager and activity preferences as paging, quotas and navigation change them. click and tap
 * idle the main looper for 250 ms after each input so the work it posts runs before the next
 * assert.
 */
package apps.bkgonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteStatement;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import td368.apps.bkgonline.activities.MainActivity;

/**
 * The home screen's Photos tab and the album photo pager, from MainActivity behind the installer
 * check on the stub server's data (album 1: six photos, four shown at once, a daily quota of 2).
 */
@RunWith(RobolectricTestRunner.class)
public class PhotosTabTest {
    /**
     * Assigned in beforeHome, which each test calls before tearDown uses it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @After
    public void tearDown() {
        // ends the screen's loads and closes the database
        controller.pause().stop().destroy();
    }

    /**
     * Fails if done stays false after 15 seconds of idling.
     */
    private static void await(BooleanSupplier done) {
        assertTrue(AppTestSupport.idleUntil(done, 15000));
    }

    /** The splash's part: its settings saved, the server up, and the first albums' data synced. */
    private void beforeHome(int albums) throws Exception {
        // Built without setup, so data and preferences can be staged before the activity starts.
        controller = Robolectric.buildActivity(MainActivity.class);
        main = controller.get();
        AppTestSupport.beginBehindInstallerCheck(main);
        // An albums value of 0 skips the sync and leaves the database empty for the resume test.
        if (albums > 0) {
            AtomicReference<Boolean> synced = new AtomicReference<>();
            // The sync has to report true, so the server's data is stored before home starts.
            new PhotoRcmLoader().checkDlDataRcmPhoto(main, albums, synced::set);
            await(() -> synced.get() != null);
            assertTrue(synced.get());
        }
    }

    /** A longer album: count more photos of album 1, shown after its own. */
    private static void addShownPhotos(int count) {
        // All inserts share one transaction; setTransactionSuccessful before endTransaction
        // commits them.
        BkgDatabase.getDatabaseInstance().beginTransaction();
        SQLiteStatement insert = BkgDatabase.PhotoTable.compileInsertPhoto();
        for (int i = 0; i < count; i++) {
            ImageItem photo = new ImageItem();
            // Each row is named x<i> and indexed 4 + i, so it follows the four shown photos at
            // indexes 0 to 3; type, typeUrl and downloaded are 1 so it counts as shown.
            photo.idPhoto = "x" + i;
            photo.name = "x" + i + ".jpg";
            photo.url = "http://127.0.0.1:8765/img/a0-0.png";
            photo.type = photo.typeUrl = photo.downloaded = 1;
            photo.indexPhoto = 4 + i;
            BkgDatabase.PhotoTable.insertPhoto(photo, insert);
        }
        BkgDatabase.getDatabaseInstance().setTransactionSuccessful();
        BkgDatabase.getDatabaseInstance().endTransaction();
    }

    private ListPhotoFragment startHome() {
        // setup runs the activity's lifecycle up to resume, so staging must come before this.
        main = controller.setup().get();
        return photosTab();
    }

    /** The Photos tab of the home screen on show, once its grid is laid out with photos. */
    private ListPhotoFragment photosTab() {
        await(() -> shownScreen() instanceof HomeFragment);
        ListPhotoFragment list = (ListPhotoFragment) ((HomeFragment) shownScreen()).photoFragment;
        // Waits for items in the adapter and a finished layout pass with children, so position
        // lookups work.
        await(() -> list.photoRecycler != null && list.photoAdapter.getItemCount() > 0
                && !list.photoRecycler.isLayoutRequested() && list.photoRecycler.getChildCount() > 0);
        return list;
    }

    private Fragment shownScreen() {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
    }

    private static int photoCount(ListPhotoFragment list) {
        int count = 0;
        // Counts photo items only, skipping ad banners.
        for (ImageItem item : list.photoAdapter.photos) count += item.isBanner ? 0 : 1;
        return count;
    }

    private static void scrollToEnd(ListPhotoFragment list) {
        int size = list.photoAdapter.getItemCount();
        // Scrolls to the last item and waits until the adapter grows, which the grid is expected
        // to do at its end.
        list.photoRecycler.smoothScrollToPosition(size - 1);
        await(() -> list.photoAdapter.getItemCount() > size);
    }

    private static void click(View view) {
        view.performClick();
        // Idles 250 ms so the work the click posts runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    /** A finger's tap at the middle of view, as the window delivers it. */
    private void tap(View view) {
        // Works in window coordinates and dispatches to the decor view, so the touch reaches
        // whichever view is on top at that point, unlike performClick.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP at the same point 50 ms apart make a tap.
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }

    @Test
    public void gridShowsTheFirstPageWithAdCellsThenPagesOnScrollThenTakesTheSavedQuota() throws Exception {
        beforeHome(3);
        // Album 0 gets 154 shown photos (4 synced plus 150 added), with a saved quota of 2.
        addShownPhotos(150);
        main.putIntPref("dataPhotoId0Ver_countSaved", 2);
        ListPhotoFragment list = startHome();

        // first page: 100 photos; on the default config an ad cell (a full row, no fill: its
        // placeholder) after the first four photos, then after every six
        assertEquals(100, photoCount(list));
        assertEquals("a0-0.jpg", list.photoAdapter.getPhoto(0).name);
        assertEquals("a0-3.jpg", list.photoAdapter.getPhoto(3).name);
        assertTrue(list.photoAdapter.getPhoto(4).isBanner);
        // Position 10 is x5: four photos, the ad at 4, x0 to x5 at 5 to 10, then the next ad at
        // 11.
        assertEquals("x5.jpg", list.photoAdapter.getPhoto(10).name);
        assertTrue(list.photoAdapter.getPhoto(11).isBanner);
        // The ad cell spans 2, taking the full row, so the grid has two columns.
        assertEquals(2, ((GridLayoutManager) list.photoRecycler.getLayoutManager()).getSpanSizeLookup().getSpanSize(4));
        list.photoRecycler.scrollToPosition(4);
        await(() -> list.photoRecycler.getLayoutManager().findViewByPosition(4) != null);
        View adCell = list.photoRecycler.getLayoutManager().findViewByPosition(4);
        // The unfilled ad cell shows holderNative.
        assertEquals(View.VISIBLE, adCell.findViewById(R.id.holderNative).getVisibility());
        // The flag is false before the end of album 0's downloaded rows is reached, and true
        // after.
        assertFalse(main.getCurrentPhotoFlag());

        // the end of the grid brings the next downloaded rows, up to the album's end
        scrollToEnd(list);
        // All 154 downloaded rows are shown.
        assertEquals(154, photoCount(list));
        assertTrue(main.getCurrentPhotoFlag());

        // at the album's end the saved quota brings its undownloaded photos
        scrollToEnd(list);
        // The next end brings the two undownloaded photos under the quota of 2, making 156, and
        // the saved count drops to 0.
        assertEquals(156, photoCount(list));
        assertEquals(0, main.getSavedCount(main.getCurrentAlbum()));
    }

    @Test
    public void albumListAdoptsTheSyncedAlbumsAndAChoiceLoadsItsPhotos() throws Exception {
        beforeHome(1);
        ListPhotoFragment list = startHome();
        // home's sync brings the other albums' data: the loader's new album list is taken up
        await(() -> !main.appLoading);
        ListView albums = main.findViewById(R.id.listRcm);

        click(main.findViewById(R.id.frameHeaderRcm));
        // Three albums are listed, although only one was synced before home.
        assertEquals(3, albums.getAdapter().getCount());
        assertEquals(View.VISIBLE, albums.getVisibility());

        // Position 1, id 2: the second album.
        albums.performItemClick(null, 1, 2);
        // Waits for the grid to switch to the second album's photos; it holds three, and the
        // header shows that album's title.
        await(() -> "a1-0.jpg".equals(list.photoAdapter.getPhoto(0).name));
        assertEquals(3, photoCount(list));
        assertEquals(1, main.getCurrentPosition());
        assertEquals("Album 2", ((TextView) main.findViewById(R.id.tvCurrentAlbumRcm)).getText().toString());
    }

    @Test
    public void pageControllerTogglesAndScrollsAndEndAsksForTheNextPage() throws Exception {
        beforeHome(3);
        addShownPhotos(150);
        ListPhotoFragment list = startHome();
        GridLayoutManager grid = (GridLayoutManager) list.photoRecycler.getLayoutManager();
        View controls = main.findViewById(R.id.llBtnPageController);
        assertEquals(View.VISIBLE, controls.getVisibility());

        // Each toggle flips is_expand_controller; the collapse is waited for, while the expand is
        // checked at once.
        click(main.findViewById(R.id.btnTogglePageController));
        assertFalse(main.getBoolPref("is_expand_controller", true));
        await(() -> controls.getVisibility() == View.GONE);
        click(main.findViewById(R.id.btnTogglePageController));
        assertTrue(main.getBoolPref("is_expand_controller", false));
        assertEquals(View.VISIBLE, controls.getVisibility());

        // Page down scrolls the grid forward; page up moves it back above that point.
        click(main.findViewById(R.id.btnPageDown));
        await(() -> grid.findFirstVisibleItemPosition() > 0);
        int down = grid.findFirstVisibleItemPosition();
        click(main.findViewById(R.id.btnPageUp));
        await(() -> grid.findFirstVisibleItemPosition() < down);

        // Page end reaches the grid's end, which loads the rows up to 154; page home returns to
        // position 0.
        click(main.findViewById(R.id.btnPageEnd));
        await(() -> photoCount(list) == 154);
        click(main.findViewById(R.id.btnPageHome));
        await(() -> grid.findFirstVisibleItemPosition() == 0);
    }

    @Test
    public void pullToRefreshTopsTheQuotaUpWhenDueAndDailyDownloadPrependsIt() throws Exception {
        beforeHome(3);
        // The quota starts at 0 and the last daily top-up is set to now, so a refresh is not due
        // yet.
        main.putIntPref("dataPhotoId0Ver_countDL", 0);
        main.putLongPref("pref_last_time_update_dl_daily", System.currentTimeMillis());
        ListPhotoFragment list = startHome();
        View daily = main.findViewById(R.id.vDLDaily);
        assertEquals(View.GONE, daily.getVisibility());

        // not due yet: nothing changes
        list.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Not due: the quota stays 0.
        assertEquals(0, main.getMaxDownloadCount(main.getCurrentAlbum()));

        // after the configured hours the daily count is added, up to the photos available
        main.putLongPref("pref_last_time_update_dl_daily", 0L);
        list.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, daily.getVisibility());
        // The offer reads 2, the daily count here.
        assertEquals(main.getString(R.string.btn_dl_daily, 2), ((TextView) main.findViewById(R.id.tvDLDaily)).getText().toString());

        // the album list opens over the offer: a tap on its first row there takes that album, not the offer
        click(main.findViewById(R.id.frameHeaderRcm));
        ListView albums = main.findViewById(R.id.listRcm);
        // tap rather than performClick, so the touch goes through the window at the row, where the
        // offer lies under the list.
        tap(albums.getChildAt(0));
        await(() -> albums.getVisibility() == View.GONE);
        // Taking the album keeps the quota at 2 and the offer on show.
        assertEquals(2, main.getMaxDownloadCount(main.getCurrentAlbum()));
        assertEquals(View.VISIBLE, daily.getVisibility());

        click(main.findViewById(R.id.btnDLDaily));
        // The two photos join the four shown, making 6, and a toast reports 2 downloaded.
        await(() -> photoCount(list) == 6);
        assertEquals(main.getString(R.string.msg_downloaded, 2), ShadowToast.getTextOfLatestToast());
        ArrayList<String> firstTwo = new ArrayList<>();
        // Collects the first two non-banner names; both new photos must be among them, so they
        // were put at the front.
        for (int i = 0; firstTwo.size() < 2; i++) {
            if (!list.photoAdapter.getPhoto(i).isBanner) firstTwo.add(list.photoAdapter.getPhoto(i).name);
        }
        assertTrue(firstTwo.contains("a0-4.jpg") && firstTwo.contains("a0-5.jpg"));
        // The quota is used up and the offer is hidden.
        assertEquals(0, main.getMaxDownloadCount(main.getCurrentAlbum()));
        assertEquals(View.GONE, daily.getVisibility());
    }

    @Test
    public void homeResumeSyncsTheAlbumDataFromTheServer() throws Exception {
        beforeHome(0);
        // No sync ran before home, so album 0 has no rows.
        assertEquals(0, BkgDatabase.PhotoTable.countPhotos(0, 0));
        main = controller.setup().get();
        // Home's resume sync fills album 0 with four shown and two undownloaded photos.
        await(() -> !main.appLoading);
        assertTrue(main.getBoolPref("dataPhotoId0Ver_isLoadedVer_0"));
        assertEquals(4, BkgDatabase.PhotoTable.loadDownloadedList(main, 0, 0, 100, 0).size());
        assertEquals(2, BkgDatabase.PhotoTable.countUndownloaded(0, 0, 0));
    }

    @Test
    public void photoTapOpensTheAlbumPagerThatLoadsMoreNearTheEndAndGoesBackToThatPhoto() throws Exception {
        beforeHome(3);
        addShownPhotos(150);
        ListPhotoFragment list = startHome();
        list.photoRecycler.scrollToPosition(5);
        await(() -> list.photoRecycler.getLayoutManager().findViewByPosition(5) != null);
        // Taps the image at grid position 5, which holds x0 because position 4 is the ad cell.
        list.photoRecycler.getLayoutManager().findViewByPosition(5).findViewById(R.id.item_list_home_image).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        PhotoListFragment pager = (PhotoListFragment) shownScreen();
        assertEquals(1, main.currentFragment);
        // The pager opens at index 5, the grid position, on x0.
        assertEquals(5, pager.viewPager.getCurrentItem());
        assertEquals("x0.jpg", pager.adapter.getItem(5).name);

        // near the end of the album's first page the next page is appended
        int size = pager.adapter.getCount();
        // Jumping two pages before the end, without animation, makes the pager append the next
        // page.
        pager.viewPager.setCurrentItem(size - 2, false);
        await(() -> pager.adapter.getCount() > size);

        // Back from index 150 must show a grid that has that position on screen.
        pager.viewPager.setCurrentItem(150, false);
        pager.onBack();
        ListPhotoFragment back = photosTab();
        GridLayoutManager grid = (GridLayoutManager) back.photoRecycler.getLayoutManager();
        await(() -> grid.findFirstVisibleItemPosition() <= 150 && 150 <= grid.findLastVisibleItemPosition());
    }
}
