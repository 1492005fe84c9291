/*
 * Exercises the full-screen photo pagers through ScreenTestBase: the album pager, the saved-photo
 * pager and the favourite pager. Tests start the activity with ad pages, open a pager through
 * helpers such as albumPager and savedPhotoPager, then click its buttons and advance time with
 * clockFor. checkArrowsAndSlideshow is shared by the album and saved-photo pagers and expects the
 * pager to open at page 0. Other tests cover restoring the slideshow, the stored page transform,
 * favourites and the album heart, saving to the photo folder, and MainActivity's interstitial
 * counter.
 */
package apps.bkgonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The full-screen photo pagers: album photos, favourites and saved photos. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPagerTest extends ScreenTestBase {

    private ArrayList<ImageItem> favourites() {
        // Favourites on the database's first page; a null items list becomes an empty one so
        // callers can take its size.
        ArrayList<ImageItem> items = BkgDatabase.PhotoTable.loadFavPage(main, 0, 100, 0, 0, false, false, 0, 0, 1, null).items;
        return items != null ? items : new ArrayList<>();
    }

    /** Arrows move one page; the slideshow turns a page every 4 s, pauses, resumes and stops on the photo shown. */
    private static void checkArrowsAndSlideshow(Fragment screen, ViewPager pager) {
        // Assumes the pager opens at page 0: next moves to 1 and previous back to 0.
        click(screen, R.id.detail_photo_btnNext);
        assertEquals(1, pager.getCurrentItem());
        click(screen, R.id.detail_photo_btnPrevious);
        assertEquals(0, pager.getCurrentItem());

        int pages = pager.getAdapter().getCount();
        click(screen, R.id.detail_photo_btnSlideShow);
        // an empty page goes first while it runs, so the same photo is now one page later
        assertEquals(pages + 1, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, screen.requireView().findViewById(R.id.llContent_btnSlideShow).getVisibility());
        // Each 4000 ms of clock turns one page, here from 1 to 2.
        clockFor(4000);
        assertEquals(2, pager.getCurrentItem());
        // While paused, 8000 ms, two turns' worth, leaves the pager on page 2.
        click(screen, R.id.btnPlayPause);
        clockFor(8000);
        assertEquals(2, pager.getCurrentItem());
        // After resuming, the next 4000 ms turns it to page 3.
        click(screen, R.id.btnPlayPause);
        clockFor(4000);
        assertEquals(3, pager.getCurrentItem());
        click(screen, R.id.btnStop);
        // Stop removes the leading empty page, so the count is back to pages and the index drops
        // by one, from 3 to 2, on the same photo.
        assertEquals(pages, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, screen.requireView().findViewById(R.id.llContent_btnFunction).getVisibility());
    }

    @Test
    public void arrowsAndSlideshowPageEveryPager() throws Exception {
        startWithAdPages();
        PhotoListFragment album = albumPager(0);
        checkArrowsAndSlideshow(album, album.viewPager);

        // The saved-photo pager has to pass the same checks as the album pager.
        DetailPhotoFragment saved = savedPhotoPager(0);
        checkArrowsAndSlideshow(saved, saved.pager);
    }

    @Test
    public void slideshowGoesOnAtTheSamePhotoWhenTheScreenIsRestored() throws Exception {
        startWithAdPages();
        PhotoListFragment pager = albumPager(0);
        // The slideshow reaches page 2 (empty page at 0, then one turn) before the state is saved.
        click(pager, R.id.detail_photo_btnSlideShow);
        clockFor(4000);
        assertEquals(2, pager.viewPager.getCurrentItem());

        // as onSaveInstanceState keeps the screen and onRestoreInstanceState puts it back
        main.restoreFragment(main.buildSaveStateBundle());
        // Waits for the old pager to be replaced before looking up the new one.
        await(() -> shown() != pager);
        PhotoListFragment again = await(PhotoListFragment.class);
        await(() -> again.adapter.getCount() > 0);
        settle(300);
        // The rebuilt pager keeps the slideshow running, its empty page and index 2.
        assertTrue(again.slideShowRunning);
        assertTrue(again.adapter.hasPlaceholder());
        assertEquals(2, again.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, again.requireView().findViewById(R.id.llContent_btnSlideShow).getVisibility());
    }

    @Test
    public void transitionChosenInTheMenuIsStoredAndDrawsThatEffect() throws Exception {
        startWithAdPages();
        PhotoListFragment pager = albumPager(0);
        // buttons and effects are parallel arrays: the menu button at index id must store id in
        // pref_transform_id and give the pager the transformer class at that index.
        int[] buttons = {R.id.btnDefault, R.id.btnAccordion, R.id.btnDepthPage, R.id.btnFlipHorizontal,
                R.id.btnFlipPage, R.id.btnTablet, R.id.btnZoomOut};
        Class<?>[] effects = {DefaultPageTransformer.class, AccordionPageTransformer.class, DepthPageTransformer.class,
                RotatePageTransformer.class, FlipPageTransformer.class, CubePageTransformer.class, ZoomPageTransformer.class};
        for (int id = 0; id < buttons.length; id++) {
            click(pager, R.id.detail_photo_btnTransformer);
            assertTrue(pager.transformPopup.isShowing());
            pager.transformPopup.getContentView().findViewById(buttons[id]).performClick();
            assertEquals(id, main.getIntPref("pref_transform_id", -1));
            assertSame(effects[id], pager.viewPager.pageTransformer.getClass());
        }
        // the next pager opens with the stored choice
        click(pager, R.id.detail_photo_btnTransformer);
        // Tablet, index 5, is stored last; the pager then opened for another category must read it
        // back.
        pager.transformPopup.getContentView().findViewById(R.id.btnTablet).performClick();
        main.showPhotoCategory(1);
        settle(500);
        PhotoListFragment next = await(PhotoListFragment.class);
        assertSame(CubePageTransformer.class, next.viewPager.pageTransformer.getClass());
        // The new pager also marks the stored button as its selected choice.
        assertEquals(R.id.btnTablet, next.selectedTransformId);
    }

    @Test
    public void favouriteAddedAndRemovedInThePagersAndTheAlbumHeartFollows() throws Exception {
        startWithAdPages();
        PhotoListFragment album = albumPager(1);
        // Page 1's record is kept so its isFav can be checked after the adds.
        ImageItem second = album.adapter.getItem(1);
        click(album, R.id.llAddFavorite);
        assertEquals(main.getString(R.string.msg_add_favorite), toast());
        // A second add on the same photo only toasts that it is already a favourite.
        click(album, R.id.llAddFavorite);
        assertEquals(main.getString(R.string.msg_already_add), toast());
        album.viewPager.setCurrentItem(0);
        ImageItem first = album.adapter.getItem(0);
        click(album, R.id.llAddFavorite);
        // the records are the album list's own, whose heart the Photos grid draws
        assertTrue(main.getPhotoListOf(first.idAlbumRcm).contains(first));
        assertEquals(1, first.isFav);
        assertEquals(1, second.isFav);
        // Two favourites, because the repeated add did not store a second row.
        assertEquals(2, favourites().size());

        // the favourite pager opens at the newest favourite and removes it
        main.showVideoFragment(0, null);
        FavoriteDetailFragment favourite = await(FavoriteDetailFragment.class);
        await(() -> favourite.adapter.getCount() > 0);
        // Page 0 holds the photo added last, so the pager lists newest first.
        assertEquals(first.id, favourite.adapter.getItem(0).id);
        click(favourite, R.id.llDelFavorite);
        assertEquals(main.getString(R.string.msg_remove_favorite), toast());
        assertEquals(0, first.isFav);
        assertEquals(1, second.isFav);
        ArrayList<ImageItem> left = favourites();
        assertEquals(1, left.size());
        assertEquals(second.id, left.get(0).id);
        // After the removal the pager shows the remaining favourite.
        assertEquals(second.id, favourite.adapter.getItem(favourite.viewPager.getCurrentItem()).id);
    }

    @Test
    public void savePhotoWritesTheFullImageIntoThePhotoFolder() throws Exception {
        startWithAdPages();
        PhotoListFragment pager = albumPager(3);
        ImageItem photo = pager.adapter.getItem(3);
        click(pager, R.id.llDownload);
        // The copy is expected in the BeautifulGirl folder under the app's external files
        // directory, with the photo's own name.
        File saved = new File(new File(main.getExternalFilesDir(null), "BeautifulGirl"), photo.name);
        await(saved::exists);
        settle(300);
        assertEquals(main.getString(R.string.msg_download_success), toast());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // Decodes only the bounds; 32x32 is the size the test expects of the full image.
        BitmapFactory.decodeFile(saved.getPath(), size);
        assertEquals(32, size.outWidth);
        assertEquals(32, size.outHeight);
    }

    @Test
    public void everyThirdPhotoPageAsksForAnInterstitialAndPagingGoesOnWithoutOne() throws Exception {
        startWithAdPages();
        PhotoListFragment pager = albumPager(0);
        // Starting value of the activity's interstitial counter.
        int turns = main.countShowFullAd;
        // page 0 on opening, then pages 1 and 3 count; page 2 is an ad page and does not
        for (int i = 0; i < 3; i++) click(pager, R.id.detail_photo_btnNext);
        // Three moves, to pages 1, 2 and 3, leave the counter unchanged.
        assertEquals(turns, main.countShowFullAd);
        click(pager, R.id.detail_photo_btnNext);
        // The fourth move lands on page 4 and adds one turn.
        assertEquals(4, pager.viewPager.getCurrentItem());
        // no ad fills: the turn is counted and the pager stays where it was sent
        assertEquals(turns + 1, main.countShowFullAd);
        click(pager, R.id.detail_photo_btnPrevious);
        assertEquals(3, pager.viewPager.getCurrentItem());
        // Paging back still works and the activity is not finishing after the unfilled ad.
        assertFalse(main.isFinishing());
    }
}
