/*
 * Exercises BkgDatabase.PhotoTable with rows inserted through one compiled statement per test. It
 * covers favourite ordering by favourite id, the filters of the undownloaded-id query, the min and
 * max downloaded-index pairs, and how loadFavPage and loadDownloadedPage page through rows and
 * interleave ad slots. setUp first waits out earlier tests' work and drops the shared handle, so
 * each test opens its own database. The ids helper flattens a page into photo ids, with ads as
 * negative numbers, so whole pages can be compared as arrays.
 */
package apps.bkgonline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteStatement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import td368.apps.bkgonline.activities.MainActivity;

/** The database rules every list screen reads: favourites, download marks and paging with ad slots. */
@RunWith(RobolectricTestRunner.class)
public class BkgDatabaseTest {
    /**
     * Built but never set up, so it serves as a Context for the database and the page loaders
     * without running the activity's lifecycle.
     */
    private MainActivity activity;
    /**
     * Compiled once in setUp and reused by every insertPhoto call in the test.
     */
    private SQLiteStatement insert;

    @Before
    public void setUp() {
        // Must come before getInstance so that the static handle from an earlier test is closed
        // and this test opens its own.
        AppTestSupport.endEarlierTestsWork();
        activity = Robolectric.buildActivity(MainActivity.class).get();
        BkgDatabase.getInstance(activity);
        // Compiled only after the database has been opened on the line above.
        insert = BkgDatabase.PhotoTable.compileInsertPhoto();
    }

    /**
     * Inserts one photo row with the fields the queries filter on and returns its new row id; name
     * and url follow indexPhoto, so index 2 gives p2.jpg.
     */
    private int photo(int album, int type, int verData, int downloaded, int indexPhoto) {
        ImageItem item = new ImageItem();
        item.idAlbumRcm = album;
        item.type = type;
        item.verData = verData;
        item.downloaded = downloaded;
        item.indexPhoto = indexPhoto;
        item.name = "p" + indexPhoto + ".jpg";
        item.url = "http://127.0.0.1/p" + indexPhoto + ".png";
        return (int) BkgDatabase.PhotoTable.insertPhoto(item, insert);
    }

    private static int[] ids(ArrayList<ImageItem> items) {
        int[] ids = new int[items.size()];
        for (int i = 0; i < ids.length; i++) {
            // An ad slot becomes -1 - bannerIndex, so slot 1 reads as -2 and slot 0 as -1, which
            // keeps ads apart from photo row ids.
            ids[i] = items.get(i).isBanner ? -1 - items.get(i).bannerIndex : items.get(i).id;
        }
        return ids;
    }

    @Test
    public void favouritesListNewestFirstAndAClearedOneComesBackOnTop() {
        int a = photo(1, 1, 0, 1, 0), b = photo(1, 1, 0, 1, 1), c = photo(1, 1, 0, 1, 2);
        assertTrue(BkgDatabase.PhotoTable.markFavorite(a));
        assertTrue(BkgDatabase.PhotoTable.markFavorite(c));
        // The marks go in as a, c, b, and the list comes back b, c, a, with the newest mark first.
        assertTrue(BkgDatabase.PhotoTable.markFavorite(b));
        PhotoPage page = BkgDatabase.PhotoTable.loadFavPage(activity, 0, 10, 0, 0, false, false, 2, 3, 2, null);
        assertArrayEquals(new int[]{b, c, a}, ids(page.items));
        // Each mark takes the next favourite id (a=1, c=2, b=3), so b at the top carries 3.
        assertEquals(3, page.items.get(0).idFav);
        // With both flags false, no ad list is built at all.
        assertNull(page.itemsWithBanners);

        assertTrue(BkgDatabase.PhotoTable.clearFavorite(c));
        assertArrayEquals(new int[]{b, a}, ids(BkgDatabase.PhotoTable.loadFavPage(activity, 0, 10, 0, 0, false, false, 2, 3, 2, null).items));
        // A renewed mark takes a fresh favourite id, 4, above b's 3, so c goes back to the top
        // rather than to its old place.
        assertTrue(BkgDatabase.PhotoTable.markFavorite(c));
        page = BkgDatabase.PhotoTable.loadFavPage(activity, 0, 10, 0, 0, false, false, 2, 3, 2, null);
        assertArrayEquals(new int[]{c, b, a}, ids(page.items));
        assertEquals(4, page.items.get(0).idFav);
        // No row has id 999, so the mark reports false.
        assertFalse(BkgDatabase.PhotoTable.markFavorite(999));
    }

    @Test
    public void undownloadedIdsKeepToTheVersionTypeAndLimit() {
        // Only first and second match album 5, version 0, a visible type and not yet downloaded;
        // each of the four rows below breaks exactly one of those.
        int first = photo(5, 1, 0, 0, 0);
        int second = photo(5, 2, 0, 0, 0);
        photo(5, 1, 1, 0, 0);   // newer data version
        photo(5, 1, 0, 1, 4);   // already downloaded
        photo(5, -1, 0, 0, 0);  // hidden type
        photo(6, 1, 0, 0, 0);   // other album
        assertEquals(java.util.Arrays.asList(first, second), BkgDatabase.PhotoTable.listUndownloadedIds(5, 0, 10, 0));
        // A limit of 1 keeps only first, so rows come back in insertion order.
        assertEquals(java.util.Arrays.asList(first), BkgDatabase.PhotoTable.listUndownloadedIds(5, 0, 1, 0));
        // A last argument of 1 keeps type 1 only and drops second (type 2), while 0 took both
        // types.
        assertEquals(java.util.Arrays.asList(first), BkgDatabase.PhotoTable.listUndownloadedIds(5, 0, 10, 1));
        assertEquals(2, BkgDatabase.PhotoTable.countUndownloaded(5, 0, 0));
        // Version 1 also counts the newer-data row, giving 2 + 1 = 3, so every row up to the given
        // version is included.
        assertEquals(3, BkgDatabase.PhotoTable.countUndownloaded(5, 1, 0));
        // An album with no matching rows gives null, not an empty list.
        assertNull(BkgDatabase.PhotoTable.listUndownloadedIds(7, 0, 10, 0));

        // marking downloaded at an index moves the row out of the list
        SQLiteStatement mark = BkgDatabase.PhotoTable.compileMarkDownloaded();
        // One row changes: first is now downloaded at index 3, which leaves second alone in the
        // list.
        assertEquals(1, BkgDatabase.PhotoTable.updateFavIndex(first, 3, mark));
        assertEquals(java.util.Arrays.asList(second), BkgDatabase.PhotoTable.listUndownloadedIds(5, 0, 10, 0));
    }

    @Test
    public void minAndMaxDownloadedIndexTellNoneFromZero() {
        // Album 8 has rows downloaded at 7, 3 and 5; the row at index 1 is not downloaded and is
        // ignored.
        photo(8, 1, 0, 1, 7);
        photo(8, 1, 0, 1, 3);
        photo(8, 1, 0, 0, 1);
        photo(8, 1, 0, 1, 5);
        // Each pair is {index, found}: the minimum of 3, 5 and 7 is 3 and the maximum is 7, both
        // with 1 for found.
        assertArrayEquals(new int[]{3, 1}, BkgDatabase.PhotoTable.getMinDownloadedIndex(8));
        assertArrayEquals(new int[]{7, 1}, BkgDatabase.PhotoTable.getMaxDownloadedIndex(8));
        photo(9, 1, 0, 0, 2);
        // Album 9 has no downloaded rows, so both calls give {0, 0}; the second element is what
        // separates this from a real index 0.
        assertArrayEquals(new int[]{0, 0}, BkgDatabase.PhotoTable.getMinDownloadedIndex(9));
        assertArrayEquals(new int[]{0, 0}, BkgDatabase.PhotoTable.getMaxDownloadedIndex(9));
    }

    @Test
    public void pagesPutAdSlotsAtTheConfiguredPlacesAndTellTheEnd() {
        int[] rows = new int[7];
        for (int i = 0; i < rows.length; i++) {
            // Seven downloaded photos in album 3, at indices 0 to 6, each marked as a favourite in
            // that order.
            rows[i] = photo(3, 1, 0, 1, i);
            BkgDatabase.PhotoTable.markFavorite(rows[i]);
        }
        // first ad after 2 rows, then one every 3; slots start at 1 and wrap at 2
        PhotoPage page = BkgDatabase.PhotoTable.loadDownloadedPage(activity, 3, 0, 0, 100, 0, 0, 1, false, true, 2, 3, 2, null);
        // Trace: an ad after rows 0 and 1 (slot 1, shown as -2), then three rows, then slot 2
        // wraps to 0 (-1), then rows 5 and 6, which are too few for another ad.
        assertArrayEquals(new int[]{rows[0], rows[1], -2, rows[2], rows[3], rows[4], -1, rows[5], rows[6]}, ids(page.itemsWithBanners));
        // items keeps only the seven photos; ads appear only in itemsWithBanners.
        assertEquals(7, page.items.size());
        // Fewer rows than the limit of 100 came back, so the page knows it is the last.
        assertTrue(page.reachedEnd);

        // a page that stops at the limit cannot know it was the last; the next read tells it
        page = BkgDatabase.PhotoTable.loadDownloadedPage(activity, 3, 0, 0, 7, 0, 0, 0, false, false, 2, 3, 2, null);
        // Exactly 7 rows fill the limit of 7, so reachedEnd stays false.
        assertFalse(page.reachedEnd);
        page = BkgDatabase.PhotoTable.loadDownloadedPage(activity, 3, 0, 7, 7, 0, 0, 0, false, false, 2, 3, 2, null);
        // Offset 7 finds nothing, so items is null rather than empty, and reachedEnd is then set.
        assertNull(page.items);
        assertTrue(page.reachedEnd);

        // a later page carries the counters on, and a due ad goes first
        ImageItem due = new ImageItem();
        due.isBanner = true;
        due.bannerIndex = 1;
        // Offset 5 of the favourites, newest first, leaves rows[1] and rows[0]; the 2 passed in is
        // the count of rows already shown since the last ad, so with ads every 3 the next ad comes
        // after one more row.
        page = BkgDatabase.PhotoTable.loadFavPage(activity, 5, 10, 2, 0, true, true, 2, 3, 2, due);
        // The due slot-1 ad (-2) goes first, then rows[1]; the slot then wraps to 0 (-1), then
        // rows[0].
        assertArrayEquals(new int[]{-2, rows[1], -1, rows[0]}, ids(page.itemsWithBanners));
    }
}
