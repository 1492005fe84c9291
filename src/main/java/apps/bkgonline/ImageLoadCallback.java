package apps.bkgonline;

import android.view.View;

/**
 * Keeps a progress view showing while ImageLoader loads an image and hides it once the image is
 * shown.
 */
public class ImageLoadCallback {
    private final View progress;

    public ImageLoadCallback(View progress) {
        this.progress = progress;
    }

    /** Called on the main thread when the load ends; loaded is false when it failed. */
    public void onResult(boolean loaded) {
        progress.setVisibility(loaded ? View.GONE : View.VISIBLE);
    }
}
