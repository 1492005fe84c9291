package apps.bkgonline;

import android.graphics.Bitmap;

/** Receives the cropped bitmap of CropImageView.cropImage. */
public interface BitmapCallback {
    void onBitmap(Bitmap bitmap);

    void onError(Throwable error);
}
