/*
 * Tests the favourites grid and the favourite pager on MainActivity, using ScreenTestBase's start,
 * await, click and settle helpers. Each test first stages favourites through the beforeHome hook:
 * extra rows are marked first and album 0's shown photos after them in index order, so the order
 * of marking sets newest first. The test then starts the activity, opens the grid from home and
 * reads the adapters, the database's favourite page and the album list's records, which must agree
 * after each removal. favourites must be called before start or startWithAdPages, because album is
 * filled only when the hook runs.
 */
package apps.bkgonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.sqlite.SQLiteStatement;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** My favourites: the grid, removing from it, the favourite pager and the empty list. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest extends ScreenTestBase {
    /** Album 0's four shown photos, marked favourite in this order, so the last is the newest. */
    private ArrayList<ImageItem> album;

    /** Before home starts: extra favourites (older, so listed last), then album 0's shown photos. */
    private void favourites(int extra, int fromAlbum) {
        beforeHome = () -> {
            BkgDatabase.getInstance(main);
            // One compiled insert statement is reused for every extra row.
            SQLiteStatement insert = BkgDatabase.PhotoTable.compileInsertPhoto();
            for (int i = 0; i < extra; i++) {
                ImageItem photo = new ImageItem();
                // Extras go under album id 9, away from album 0, whose photos are read below, and
                // all share one stub image.
                photo.idAlbumRcm = 9;
                photo.name = "extra" + i + ".jpg";
                photo.url = "http://127.0.0.1:8765/img/a1-0.png";
                photo.typeUrl = 1;
                // insertPhoto's row id is narrowed to int to mark that row; extras are marked
                // before album 0's photos, so they rank as older.
                BkgDatabase.PhotoTable.markFavorite((int) BkgDatabase.PhotoTable.insertPhoto(photo, insert));
            }
            // Album 0's first page of shown photos; the first fromAlbum of them are marked in
            // index order, so with 4 marked, album.get(3) is the newest.
            album = BkgDatabase.PhotoTable.loadDownloadedList(main, 0, 0, 100, 0);
            for (int i = 0; i < fromAlbum; i++) BkgDatabase.PhotoTable.markFavorite(album.get(i).id);
        };
    }

    /** Home's favourite button. */
    private FavoriteFragment openGrid() {
        click(shown(), R.id.btnFavorite);
        FavoriteFragment grid = await(FavoriteFragment.class);
        // Returns once the grid has items or shows its empty view, so a test with no favourites
        // also gets a grid.
        await(() -> grid.adapter != null && (grid.adapter.getItemCount() > 0 || grid.emptyView.isShown()));
        return grid;
    }

    /**
     * Scrolls position onto the screen and waits 200 ms so findViewHolderForAdapterPosition has a
     * bound holder to return.
     */
    private static View cell(FavoriteFragment grid, int position) {
        grid.recyclerView.scrollToPosition(position);
        settle(200);
        return grid.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Encodes the adapter list as A for an ad banner and P for a photo; four photos with an ad
     * after the first two give PPAPP.
     */
    private static String layout(ArrayList<ImageItem> items) {
        StringBuilder pattern = new StringBuilder();
        for (ImageItem item : items) pattern.append(item.isBanner ? 'A' : 'P');
        return pattern.toString();
    }

    /**
     * Returns the activity's own album 0 record with the same id, so a test can watch that
     * record's isFav change in place.
     */
    private ImageItem albumRecord(ImageItem photo) {
        for (ImageItem record : main.getPhotoListOf(0)) if (record.id == photo.id) return record;
        throw new AssertionError("not in the album list: " + photo.name);
    }

    @Test
    public void gridListsNewestFirstPagesAtTheEndOpensThePagerAtTheTapAndBackKeepsHome() throws Exception {
        // 104 extras plus 4 album photos make 108 favourites, more than the first page's 100.
        favourites(104, 4);
        startWithAdPages();
        HomeFragment home = (HomeFragment) shown();
        // Home is put on page 2 so the end of the test can check that back restores it.
        home.pager.setCurrentItem(2);
        FavoriteFragment grid = openGrid();
        // the first page holds 100 favourites, newest first
        assertEquals(100, main.getImageCount());
        // Newest first: album.get(3), then album.get(2), then an ad cell at index 2.
        assertEquals(album.get(3).id, grid.adapter.getItem(0).id);
        assertEquals(album.get(2).id, grid.adapter.getItem(1).id);
        assertTrue(grid.adapter.getItem(2).isBanner);

        int shownBefore = grid.adapter.getItemCount();
        grid.recyclerView.smoothScrollToPosition(shownBefore - 1);
        // Scrolling to the end loads the next page until all 108 favourites are loaded.
        await(() -> main.getImageCount() == 108);
        settle(300);
        assertTrue(grid.adapter.getItemCount() > shownBefore);
        // extra0 was marked first of all, so it is the oldest and comes last.
        assertEquals("extra0.jpg", grid.adapter.getItem(grid.adapter.getItemCount() - 1).name);

        cell(grid, 0).findViewById(R.id.image).performClick();
        FavoriteDetailFragment pager = await(FavoriteDetailFragment.class);
        await(() -> pager.adapter.getCount() > 0);
        // Tapping grid cell 0 opens the pager at page 0 on that same photo.
        assertEquals(0, pager.viewPager.getCurrentItem());
        assertEquals(album.get(3).id, pager.adapter.getItem(0).id);
        click(pager, R.id.detail_photo_btnBack);

        click(await(FavoriteFragment.class), R.id.btnBack);
        HomeFragment back = await(HomeFragment.class);
        settle(300);
        // Back from the pager and then from the grid returns to home still on page 2.
        assertEquals(2, back.pager.getCurrentItem());
    }

    @Test
    public void removeFromTheGridClearsTheRowReseatsTheAdCellsAndTurnsTheAlbumHeartOff() throws Exception {
        favourites(0, 4);
        startWithAdPages();
        ImageItem newest = albumRecord(album.get(3));
        assertEquals(1, newest.isFav);
        FavoriteFragment grid = openGrid();
        // Four favourites, with the ad cell after the first two photos.
        assertEquals("PPAPP", layout(grid.adapter.items));

        // Removing the newest leaves three photos; the ad stays after the first two, so
        // album.get(0) moves to index 3.
        cell(grid, 0).findViewById(R.id.btnRemoveFav).performClick();
        settle(300);
        // the ad cell stays after the first two photos
        assertEquals("PPAP", layout(grid.adapter.items));
        assertEquals(album.get(2).id, grid.adapter.getItem(0).id);
        assertEquals(album.get(1).id, grid.adapter.getItem(1).id);
        assertEquals(album.get(0).id, grid.adapter.getItem(3).id);
        assertEquals(3, main.getImageCount());
        // The album list's own record is changed in place, so its heart turns off without a
        // reload.
        assertEquals(0, newest.isFav);
        // The database's first favourite page now holds three rows and not the removed id.
        ArrayList<ImageItem> stored = BkgDatabase.PhotoTable.loadFavPage(main, 0, 100, 0, 0, false, false, 0, 0, 1, null).items;
        assertEquals(3, stored.size());
        assertFalse(stored.stream().anyMatch(photo -> photo.id == newest.id));
    }

    @Test
    public void favouritePagerPagesLoadsMoreNearTheEndAndBackReturnsToTheGridAtThatPhoto() throws Exception {
        favourites(104, 4);
        startWithAdPages();
        FavoriteFragment grid = openGrid();
        cell(grid, 3).findViewById(R.id.image).performClick();
        FavoriteDetailFragment pager = await(FavoriteDetailFragment.class);
        await(() -> pager.adapter.getCount() > 0);
        // Grid cell 3 is album.get(1), since index 2 is the ad cell; the pager opens at the same
        // index, so its ad page keeps the indexes in step.
        assertEquals(3, pager.viewPager.getCurrentItem());
        assertEquals(album.get(1).id, pager.adapter.getItem(3).id);
        click(pager, R.id.detail_photo_btnNext);
        assertEquals(4, pager.viewPager.getCurrentItem());

        int loaded = pager.adapter.getCount();
        // Two pages before the end, the pager loads the next favourites page until all 108 are in.
        pager.viewPager.setCurrentItem(loaded - 2);
        await(() -> main.getImageCount() == 108);
        settle(300);
        assertTrue(pager.adapter.getCount() > loaded);
        // loadingMore is back to false once the page has been added.
        assertFalse(pager.loadingMore);

        int at = pager.viewPager.getCurrentItem();
        click(pager, R.id.detail_photo_btnBack);
        FavoriteFragment back = await(FavoriteFragment.class);
        settle(300);
        GridLayoutManager cells = (GridLayoutManager) back.recyclerView.getLayoutManager();
        // Back brings up the grid with the pager's last index inside the visible range.
        assertTrue(cells.findFirstVisibleItemPosition() <= at && at <= cells.findLastVisibleItemPosition());
    }

    @Test
    public void removeInThePagerOnTheDefaultConfigDropsThePhotoFromThePager() throws Exception {
        favourites(0, 4);
        // Plain start gives the default config, under which removing in the pager takes the photo
        // out of the pager.
        start();
        // Grid cell 1 is album.get(2), the second newest.
        cell(openGrid(), 1).findViewById(R.id.image).performClick();
        FavoriteDetailFragment pager = await(FavoriteDetailFragment.class);
        await(() -> pager.adapter.getCount() > 0);
        assertEquals(album.get(2).id, pager.adapter.getItem(1).id);
        click(pager, R.id.llDelFavorite);
        assertEquals(main.getString(R.string.msg_remove_favorite), toast());
        StringBuilder pages = new StringBuilder();
        // Builds a list of ids separated by commas, with A for each banner page, to compare the
        // pager's order after the removal.
        for (int i = 0; i < pager.adapter.getCount(); i++) pages.append(pager.adapter.getItem(i).isBanner ? "A" : pager.adapter.getItem(i).id + ",");
        // The removed album.get(2) is gone, the three others keep newest-first order, and no
        // banner page is expected.
        assertEquals(album.get(3).id + "," + album.get(1).id + "," + album.get(0).id + ",", pages.toString());
        // the pager moves back one page
        assertEquals(0, pager.viewPager.getCurrentItem());
    }

    @Test
    public void removingTheLastFavouriteSaysTheListIsEmpty() throws Exception {
        favourites(0, 1);
        startWithAdPages();
        // Home itself shows no banner in llAds before the grid opens.
        assertEquals(View.GONE, main.findViewById(R.id.llAds).getVisibility());
        FavoriteFragment list = openGrid();
        // a list shorter than the first ad cell's place shows the banner instead
        assertEquals(View.VISIBLE, main.findViewById(R.id.llAds).getVisibility());
        cell(list, 0).findViewById(R.id.image).performClick();
        FavoriteDetailFragment pager = await(FavoriteDetailFragment.class);
        await(() -> pager.adapter.getCount() > 0);
        click(pager, R.id.llDelFavorite);

        // Removing the only favourite shows a dialog with the empty-list message; its positive
        // button leads to the grid's empty view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.msg_empty_favorite), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FavoriteFragment grid = await(FavoriteFragment.class);
        await(() -> grid.emptyView.isShown());
        assertEquals(0, grid.adapter.getItemCount());
    }
}
