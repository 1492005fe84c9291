/*
 * Walks the My downloads screen end to end: it fills the activity's photo folder with small
 * PNG-encoded files, opens DownloadFragment from the home screen's button and checks the grid,
 * refresh, the photo pager and the way back. Each step waits on the adapter or the fragment in
 * mainFrameContent by idling the main looper, because the folder is listed after the click rather
 * than during it. Later steps reuse the position found earlier, so their order matters. tearDown
 * takes the controller the test set up through pause, stop and destroy.
 */
package apps.bkgonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import td368.apps.bkgonline.activities.MainActivity;

/** Issue 10, jobs 4-5: My downloads, from the home screen's download button. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFragmentTest {
    /**
     * Upper bound in milliseconds for each idleUntil wait that is asserted.
     */
    private static final long WAIT = 20000;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @After
    public void tearDown() {
        // controller is assigned inside the test, so this relies on the test having reached that
        // line.
        controller.pause().stop().destroy();
    }

    @Test
    public void myDownloadsListsThePhotoFolderRefreshesAndOpensThePagerAtTheTappedPhoto() throws Exception {
        // The installer check is passed on the application before setup, so home is the first
        // screen shown.
        AppTestSupport.beginBehindInstallerCheck(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        File dir = main.getPhotoDir();
        dir.mkdirs();
        // Thirty photos, p10 to p39, even ones named .jpg and odd ones .png but all PNG data;
        // notes.txt below must stay out of the grid, so it should list exactly 30.
        for (int i = 10; i < 40; i++) {
            photo(new File(dir, "p" + i + (i % 2 == 0 ? ".jpg" : ".png")));
        }
        new FileOutputStream(new File(dir, "notes.txt")).close();

        HomeFragment home = (HomeFragment) current();
        // Waits for home's video tab to have a view before pressing the download button.
        assertTrue(AppTestSupport.idleUntil(() -> ((Fragment) home.videoFragment).getView() != null, WAIT));
        home.getView().findViewById(R.id.btnDownload).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        DownloadFragment downloads = (DownloadFragment) current();
        assertTrue(AppTestSupport.idleUntil(() -> fileNames(downloads).size() == 30, WAIT));
        assertEquals(dir.getAbsolutePath(), ((TextView) downloads.getView().findViewById(R.id.tvFolderPath)).getText().toString());
        // Ad items are mixed into the grid; fileNames skips them.
        assertTrue(downloads.adapter.items.stream().anyMatch(item -> item.isAd));

        // a photo saved since shows after a refresh
        photo(new File(dir, "saved.jpeg"));
        // A supplier that is never true makes idleUntil idle the looper for the whole 300 ms
        // before the refresh.
        AppTestSupport.idleUntil(() -> false, 300);
        downloads.getView().findViewById(R.id.btnRefresh).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> fileNames(downloads).contains("saved.jpeg"), WAIT));
        // 30 earlier photos plus saved.jpeg make 31.
        assertEquals(31, fileNames(downloads).size());

        // a tap opens the saved-photo pager at that photo; its back returns to the grid there
        int last = downloads.adapter.getItemCount() - 1;
        // If the last adapter item is an ad, the last photo sits one position before it.
        int position = downloads.adapter.getItem(last).isAd ? last - 1 : last;
        downloads.recyclerView.scrollToPosition(position);
        // Waits until the scrolled-to position has a bound view holder, so the click below has a
        // view to hit.
        assertTrue(AppTestSupport.idleUntil(() -> downloads.recyclerView.findViewHolderForAdapterPosition(position) != null, WAIT));
        downloads.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        DetailPhotoFragment pager = (DetailPhotoFragment) current();
        AppTestSupport.idleUntil(() -> false, 300);
        // The pager opens on the same index as the tapped grid position.
        assertEquals(position, pager.pager.getCurrentItem());

        pager.getView().findViewById(R.id.detail_photo_btnBack).performClick();
        AppTestSupport.idleUntil(() -> current() instanceof DownloadFragment, WAIT);
        DownloadFragment back = (DownloadFragment) current();
        assertTrue(AppTestSupport.idleUntil(() -> back.adapter != null && back.adapter.getItemCount() > 0, WAIT));
        AppTestSupport.idleUntil(() -> false, 300);
        GridLayoutManager grid = (GridLayoutManager) back.recyclerView.getLayoutManager();
        // Back brings the grid back scrolled: its first visible item is past 0 and its last
        // visible item is at or beyond the tapped position.
        assertTrue(grid.findFirstVisibleItemPosition() > 0);
        assertTrue(grid.findLastVisibleItemPosition() >= position);

        // once the folder is emptied, a refresh empties the grid and shows the empty message
        for (File file : dir.listFiles()) file.delete();
        back.getView().findViewById(R.id.btnRefresh).performClick();
        assertTrue(AppTestSupport.idleUntil(() -> back.adapter.getItemCount() == 0, WAIT));
        assertEquals(View.VISIBLE, back.emptyView.getVisibility());

        back.getView().findViewById(R.id.btnBack).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // The download screen's back button returns to home.
        assertTrue(current() instanceof HomeFragment);
    }

    /**
     * Each screen change in this test replaces the fragment in mainFrameContent, so this returns
     * whichever screen is showing.
     */
    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
    }

    /**
     * Writes an 8x8 ARGB bitmap as PNG whatever the file's extension, so every file decodes as an
     * image.
     */
    private static void photo(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Photo names only, skipping ads; returns an empty list while the adapter is still null, so
     * waits can poll it before the first load.
     */
    private static List<String> fileNames(DownloadFragment downloads) {
        List<String> names = new ArrayList<>();
        for (int i = 0; downloads.adapter != null && i < downloads.adapter.getItemCount(); i++) {
            PhotoItem item = downloads.adapter.getItem(i);
            if (!item.isAd) names.add(item.file.getName());
        }
        return names;
    }
}
