/*
 * Walks the set-wallpaper flow on top of ScreenTestBase. From an album pager or a saved-photo
 * pager, each test taps set wallpaper, waits for the crop screen's image and taps the home or lock
 * button. It then checks the return to the same pager page, the success toast and the bitmap that
 * Robolectric's WallpaperManager shadow holds for each target. Each test checks that only the
 * chosen target receives a bitmap.
 */
package apps.bkgonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Set as wallpaper: from a photo pager through the crop screen to the home or lock screen. */
@RunWith(RobolectricTestRunner.class)
public class CropWallpaperTest extends ScreenTestBase {

    /** Taps "set wallpaper" on the pager and waits for the crop screen with the image loaded. */
    private CropImageFragment cropFrom(Fragment pager) {
        click(pager, R.id.llSetWallPaper);
        CropImageFragment crop = await(CropImageFragment.class);
        // The crop fragment is awaited first and its view's bitmap after, because the image loads
        // after the fragment appears.
        await(() -> crop.binding.cropView.bitmap != null);
        return crop;
    }

    /** The wallpaper set for which, cropped to the screen's shape at the screen's width. */
    private void assertCroppedWallpaper(int which) {
        // The real display size, not the window size, gives the shape the crop must match.
        Point screen = new Point();
        ((WindowManager) main.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(screen);
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(main)).getBitmap(which);
        assertNotNull(wallpaper);
        assertEquals(screen.x, wallpaper.getWidth());
        // Allows one pixel of rounding in the height when the width is scaled to the screen's.
        assertEquals(screen.y, wallpaper.getHeight(), 1);
    }

    @Test
    public void homeScreenFromTheAlbumPager() throws Exception {
        startWithAdPages();
        // Opens the pager at page 1, the page the test later expects to return to.
        PhotoListFragment album = albumPager(1);
        CropImageFragment crop = cropFrom(album);
        click(crop, R.id.homeButton);

        PhotoListFragment back = await(PhotoListFragment.class);
        // Waits for the rebuilt pager's adapter to fill before reading its current page.
        await(() -> back.adapter.getCount() > 0);
        assertEquals(1, back.viewPager.getCurrentItem());
        assertEquals(main.getString(R.string.msg_set_wallpaper_success), toast());
        assertCroppedWallpaper(WallpaperManager.FLAG_SYSTEM);
        // Home screen only: the lock screen has no bitmap.
        assertNull(shadowOf(WallpaperManager.getInstance(main)).getBitmap(WallpaperManager.FLAG_LOCK));
    }

    @Test
    public void lockScreenFromTheSavedPhotoPager() throws Exception {
        startWithAdPages();
        DetailPhotoFragment saved = savedPhotoPager(1);
        CropImageFragment crop = cropFrom(saved);
        // The lock button is shown on the crop screen opened from the saved-photo pager.
        assertEquals(View.VISIBLE, crop.binding.lockButton.getVisibility());
        click(crop, R.id.lockButton);

        DetailPhotoFragment back = await(DetailPhotoFragment.class);
        await(() -> back.pagerAdapter.getCount() > 0);
        // The pager comes back on page 1, where the crop started.
        assertEquals(1, back.pager.getCurrentItem());
        assertEquals(main.getString(R.string.msg_set_lock_screen_success), toast());
        assertCroppedWallpaper(WallpaperManager.FLAG_LOCK);
        // Lock screen only: the home screen has no bitmap.
        assertNull(shadowOf(WallpaperManager.getInstance(main)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }
}
