/*
 * Checks CropImageView against a blank PNG that ImageIO writes to a temporary folder. Loading fits
 * a centred frame of the set 9:16 ratio, and cropping scales that frame to the output width in a
 * new bitmap. A touch drag moves the frame but keeps it inside the image, and an unreadable file
 * is reported both on load and on a later crop. Callbacks store their results in the error and
 * cropped fields, and the assertions read them straight after each call.
 */
package apps.bkgonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CropImageViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by any callback's onError; null means no failure has been reported yet.
     */
    private Throwable error;
    private Bitmap cropped;

    private CropImageView loadView(int width, int height) throws Exception {
        File file = folder.newFile("photo.png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication(), null);
        // The ratio and output width used by every worked number below: 9:16, scaled to 90 wide.
        view.setAspectRatio(9, 16);
        view.setOutputWidth(90);
        // Only errors are recorded, because the tests read the view's frame and bitmap directly.
        view.loadImage(Uri.fromFile(file), new SaveCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Throwable e) {
                error = e;
            }
        });
        return view;
    }

    private void crop(CropImageView view) {
        view.cropImage(null, new BitmapCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                cropped = bitmap;
            }

            @Override
            public void onError(Throwable e) {
                error = e;
            }
        }, null);
    }

    @Test
    public void cropsTheCentredFrameOfTheRatioScaledToTheOutputWidth() throws Exception {
        // A 400x300 landscape image, so the frame's height limits its size.
        CropImageView view = loadView(400, 300);
        assertNull(error);
        // the tallest 9:16 frame in 400x300 is 168.75x300, centred
        assertEquals(115.625f, view.frame.left, 0.01f);
        // 300 * 9 / 16 = 168.75 fits within 400, so the frame takes the full height, with left =
        // (400 - 168.75) / 2.
        assertEquals(300f, view.frame.height(), 0.01f);
        crop(view);
        assertNull(error);
        assertEquals(90, cropped.getWidth());
        // Output width 90 at 9:16 gives 90 * 16 / 9 = 160.
        assertEquals(160, cropped.getHeight());
        // The crop is a separate bitmap, not the loaded one.
        assertTrue(cropped != view.bitmap);
    }

    @Test
    public void aDragMovesTheFrameWithinTheImage() throws Exception {
        CropImageView view = loadView(400, 300);
        // Gives the view the same 400x300 size as the image before touches are sent.
        view.layout(0, 0, 400, 300);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 500, 150, 0));
        // The frame's right edge starts at 115.625 + 168.75 = 284.375, and a 300 px drag would
        // push it to 584.375, so it is held at the image edge, 400.
        assertEquals(400f, view.frame.right, 0.01f);
        // A purely horizontal drag leaves the frame at the top.
        assertEquals(0f, view.frame.top, 0.01f);
    }

    @Test
    public void anUnreadableImageIsReportedAndNothingIsCropped() throws Exception {
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication(), null);
        view.loadImage(Uri.fromFile(new File(folder.getRoot(), "missing.jpg")), new SaveCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Throwable e) {
                error = e;
            }
        });
        // The missing file is reported during the load itself.
        assertNotNull(error);
        error = null;
        crop(view);
        // Cropping with no image loaded also reports an error and never hands back a bitmap.
        assertNotNull(error);
        assertNull(cropped);
    }
}
