/*
 * Lets the user crop an image, given as a URI in the arguments, to the screen's shape and set it
 * as the home or lock wallpaper. Loading goes into the crop view, and saveCallback ends the
 * spinner. A button click stores the target and starts an asynchronous crop. The bitmap reaches
 * bitmapCallback, then applyWallpaper sets it on a background thread, where it reads the shared
 * target field. Both finish paths return to the origin fragment. When saved state was passed in,
 * that fragment is restored with the outcome and target.
 */
package apps.bkgonline;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import td368.apps.bkgonline.app.MyApplication;

public class CropImageFragment extends BaseFragment {
    // 2 sets the home screen wallpaper, 6 the lock screen one
    public int target = 2;
    public CropImageBinding binding;

    /**
     * Packs the photo name, image URI and origin code into the arguments. Saved state is added
     * only when non-null, and its presence later decides whether finishing restores the earlier
     * fragment or shows a null fragment.
     */
    public static CropImageFragment newInstance(Bundle savedInstanceState, int fromActivity, String photoName, Uri uri) {
        CropImageFragment fragment = new CropImageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_photo_name", photoName);
        bundle.putParcelable("EXTRA_URI_IMAGE_CROP", uri);
        bundle.putInt("EXTRA_FROM_FRAGMENT", fromActivity);
        if (savedInstanceState != null) {
            bundle.putBundle("EXTRA_SAVE_INSTANCE_STATE", savedInstanceState);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Uses an existing bundle as the arguments, so it must carry the same keys as the other
     * factory. Without EXTRA_URI_IMAGE_CROP, onViewCreated backs out at once.
     */
    public static CropImageFragment newInstance(Bundle extras) {
        CropImageFragment fragment = new CropImageFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_crop_image;
    }

    @Override
    public String getScreenName() {
        return "CropImage";
    }

    @Override
    public int getPageType() {
        return 9;
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no arguments or no URI there is nothing to crop, so the fragment cancels before
        // binding any views.
        if (getArguments() == null) {
            onBack();
            return;
        }
        Uri uri = (Uri) getArguments().getParcelable("EXTRA_URI_IMAGE_CROP");
        if (uri == null) {
            onBack();
            return;
        }
        // The binding must be set before setupViews and loadImage, since both use it.
        this.binding = CropImageBinding.bind(view);
        setupViews();
        // The spinner stays up until saveCallback reports success or error.
        showLoading("Loading...", true);
        this.binding.cropView.loadImage(uri, this.saveCallback);
    }

    @Override
    public void onBack() {
        finishWithCancel();
    }

    private void onCancelClick(View view) {
        onBack();
    }

    /**
     * Does nothing when activity is null. With saved state it restores the origin fragment with
     * success false and target -1. The origin code falls back to -1 when absent. Without saved
     * state or without arguments it shows a null fragment.
     */
    public void finishWithCancel() {
        if (activity != null) {
            if (getArguments() != null) {
                int fromFragment = getArguments().getInt("EXTRA_FROM_FRAGMENT", -1);
                Bundle bundle = getArguments().getBundle("EXTRA_SAVE_INSTANCE_STATE");
                if (bundle != null) {
                    activity.showRestoredFragment(bundle, fromFragment, false, -1);
                } else {
                    activity.showFragment(null);
                }
            } else {
                activity.showFragment(null);
            }
        }
    }

    /**
     * Mirrors finishWithCancel but reports success along with the current target. For example,
     * after a lock click the target passed on is 6.
     */
    public final void finishWithSuccess() {
        if (activity != null) {
            if (getArguments() != null) {
                int fromFragment = getArguments().getInt("EXTRA_FROM_FRAGMENT", -1);
                Bundle bundle = getArguments().getBundle("EXTRA_SAVE_INSTANCE_STATE");
                if (bundle != null) {
                    activity.showRestoredFragment(bundle, fromFragment, true, this.target);
                } else {
                    activity.showFragment(null);
                }
            } else {
                activity.showFragment(null);
            }
        }
    }

    /**
     * getRealSize measures the whole display, and display metrics are the fallback if that call
     * throws. The crop view then takes the screen's aspect ratio and width. A 1080x2400 screen
     * gives a 1080:2400 crop frame and a 1080-pixel-wide output.
     */
    public final void setupViews() {
        Point screenSize = new Point();
        try {
            ((WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(screenSize);
        } catch (Throwable th) {
            th.printStackTrace();
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            screenSize.x = displayMetrics.widthPixels;
            screenSize.y = displayMetrics.heightPixels;
        }
        this.binding.homeButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                CropImageFragment.this.onHomeClick(view);
            }
        });
        if (MyApplication.isLockScreenSupported()) {
            this.binding.lockLabel.setVisibility(View.GONE);
            this.binding.lockButton.setVisibility(View.GONE);
        } else {
            this.binding.lockLabel.setVisibility(View.VISIBLE);
            this.binding.lockButton.setVisibility(View.VISIBLE);
            this.binding.lockButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    CropImageFragment.this.onLockClick(view);
                }
            });
        }
        this.binding.cancelButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                CropImageFragment.this.onCancelClick(view);
            }
        });
        this.binding.cropView.setAspectRatio(screenSize.x, screenSize.y);
        this.binding.cropView.setOutputWidth(screenSize.x);
    }

    private void onHomeClick(View view) {
        saveWallpaper(2);
    }

    private void onLockClick(View view) {
        saveWallpaper(6);
    }

    /**
     * The target is stored before cropping because the background task reads it only after the
     * crop finishes. The crop is asynchronous and delivers to bitmapCallback. Analytics sit in
     * their own try block, so a logging failure never shows the error message.
     */
    public final void saveWallpaper(int flag) {
        try {
            this.target = flag;
            showLoading("Loading...", true);
            this.binding.cropView.cropImage(null, this.bitmapCallback, null);
            try {
                if (getArguments() != null) {
                    String photoName = activity.getDisplayName(getArguments().getString("extra_photo_name"));
                    // Any flag other than 2 is logged as a lock-screen action.
                    String action = flag == 2 ? "SetHomeWP" : "SetLockWP";
                    Analytics.logEvent(new AnalyticsEvent("Photos", photoName + "_" + action), new AnalyticsEvent("Actions", action));
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        } catch (Throwable th2) {
            th2.printStackTrace();
            showMessage(R.string.msg_has_error);
        }
    }

    /**
     * Handles the crop result. A non-null bitmap goes on to applyWallpaper, which keeps the
     * spinner up until the background task ends. A null bitmap or an exception hides the spinner
     * and shows the generic error, while an OutOfMemoryError gets its own message.
     */
    public final BitmapCallback bitmapCallback = new BitmapCallback() {
        @Override
        public void onError(Throwable th) {
            CropImageFragment.this.hideLoading();
            showMessage(R.string.msg_has_error);
        }

        @Override
        public void onBitmap(final Bitmap newBitmap) {
            try {
                if (newBitmap != null) {
                    CropImageFragment.this.applyWallpaper(newBitmap);
                    return;
                }
                hideLoading();
                showMessage(R.string.msg_has_error);
            } catch (OutOfMemoryError oomError) {
                hideLoading();
                oomError.printStackTrace();
                CropImageFragment.this.showOutOfMemory();
            } catch (Exception e) {
                hideLoading();
                e.printStackTrace();
                showMessage(R.string.msg_has_error);
            }
        }
    };

    /**
     * Answers the image load started in onViewCreated. Success only removes the spinner. On error
     * the fragment also cancels, since there is no image to crop.
     */
    public final SaveCallback saveCallback = new SaveCallback() {

            @Override
            public void onSuccess() {
                CropImageFragment.this.hideLoading();
            }

            @Override
            public void onError(Throwable th) {
                CropImageFragment.this.hideLoading();
                showMessage(R.string.msg_has_error);
                CropImageFragment.this.onBack();
            }
        };

    /**
     * Runs doInBackground with the bitmap off the main thread, then passes its result to
     * onPostExecute. True finishes with success. False or null shows the error and cancels.
     */
    public final void applyWallpaper(final Bitmap bitmap) {
        runInBackground(bitmap, new ConfigCallback<Bitmap, Boolean>() {
            @Override
            public void onPostExecute(Boolean changedWP) {
                try {
                    CropImageFragment.this.hideLoading();
                    if (changedWP != null && changedWP.booleanValue()) {
                        CropImageFragment.this.finishWithSuccess();
                        return;
                    }
                    CropImageFragment.this.showMessage(R.string.msg_has_error);
                    CropImageFragment.this.onBack();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }

            @Override
            public Boolean doInBackground(Bitmap bitmap) {
                try {
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(CropImageFragment.this.activity);
                    if (CropImageFragment.this.target == 6) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                        }
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        wallpaperManager.setBitmap(bitmap);
                    } else {
                        wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                    }
                    // The bitmap is recycled once handed over, so nothing may draw it afterwards.
                    // If setting throws, the catch returns false before this line and the bitmap
                    // is not recycled.
                    bitmap.recycle();
                    return true;
                } catch (Throwable th) {
                    th.printStackTrace();
                    return false;
                }
            }
        });
    }

    public final void showOutOfMemory() {
        showMessage(R.string.msg_out_memory);
    }

    /**
     * Returns the arguments, or null when there are none or when getArguments throws.
     */
    public Bundle getArgumentsSafe() {
        try {
            if (getArguments() != null) {
                return getArguments();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
