/*
 * Each request blanks the view or shows the placeholder, then stores a fresh token for that view.
 * The fetch and decode run on a pool of three threads, and the result is posted back to the main
 * thread. It is applied only if the view still holds the same token, so the newest request for a
 * view wins. Decoding reads the bounds first and picks a power-of-two sample size, so the decoded
 * bitmap stays at least the asked size. Any failure becomes a null bitmap, never an exception to
 * the caller.
 */
package apps.bkgonline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from a URL or a file into an ImageView off the main thread, decoded at about the
 * size asked for; loadBitmap is the blocking form.
 */
public class ImageLoader {
    /**
     * Passed to ConfigFileUtils.openStream as both of its timeout arguments.
     */
    private static final int TIMEOUT_MS = 15000;
    /**
     * At most three loads run at once; further requests wait in the queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    /** The latest request of each view, so a reused list cell shows only the image it asked for last. */
    private static final Map<ImageView, Object> requests = Collections.synchronizedMap(new WeakHashMap<ImageView, Object>());

    public static void load(ImageView view, String url, int sizePx) {
        start(view, url, null, sizePx, null);
    }

    public static void load(ImageView view, File file, int sizePx) {
        start(view, file, null, sizePx, null);
    }

    /** Shows placeholderRes meanwhile (when given); a null size loads the image at full size. */
    public static void load(ImageView view, String url, Integer placeholderRes, Integer sizePx, ImageLoadCallback callback) {
        // A null size becomes 0, which sampleSize turns into sample 1, the full size.
        start(view, url, placeholderRes, sizePx == null ? 0 : sizePx, callback);
    }

    public static void load(ImageView view, File file, Integer placeholderRes, Integer sizePx, ImageLoadCallback callback) {
        start(view, file, placeholderRes, sizePx == null ? 0 : sizePx, callback);
    }

    /** Blocking; width and height 0 give the full size. Null when the image cannot be had. */
    public static Bitmap loadBitmap(Context context, String url, int width, int height) {
        try (InputStream input = ConfigFileUtils.openStream(url, TIMEOUT_MS, TIMEOUT_MS, "loadBitmap")) {
            // The whole body is buffered because it is decoded twice, once for bounds and once for
            // pixels, and a stream can be read only once.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            byte[] data = bytes.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = sampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void start(final ImageView view, final Object source, Integer placeholderRes, final int sizePx,
            final ImageLoadCallback callback) {
        if (placeholderRes != null) {
            view.setImageResource(placeholderRes);
        } else {
            // Clears the old image so a reused view does not show a stale picture while loading.
            view.setImageDrawable(null);
        }
        // A new object per request, compared by identity later, so each request has its own token.
        final Object request = new Object();
        requests.put(view, request);
        final Context context = view.getContext();
        // The result must be applied on the main thread, since the ImageView may only be touched
        // there.
        final Handler main = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A File is decoded from disk, a String is loaded as a URL, and any other source
                // yields null.
                final Bitmap bitmap = source instanceof File ? decodeFile((File) source, sizePx)
                        : source != null ? loadBitmap(context, (String) source, sizePx, sizePx) : null;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // A newer request replaced the token, so this result is dropped and its
                        // callback is never called.
                        if (requests.get(view) != request) {
                            return;
                        }
                        requests.remove(view);
                        // On failure the placeholder or blank stays, and the callback gets false.
                        if (bitmap != null) {
                            view.setImageBitmap(bitmap);
                        }
                        if (callback != null) {
                            callback.onResult(bitmap != null);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap decodeFile(File file, int sizePx) {
        // A missing path or a directory gives null without trying to decode.
        if (!file.isFile()) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            options.inSampleSize = sampleSize(options, sizePx, sizePx);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The largest power of two that keeps the image at least width x height (0 x 0: 1). */
    private static int sampleSize(BitmapFactory.Options bounds, int width, int height) {
        int sample = 1;
        if (width > 0 && height > 0) {
            // Example: a 4000 x 3000 image asked at 500 x 500 gives 2000 x 1500, then 1000 x 750
            // (sample 4). The next step gives 500 x 375, below 500, so the loop stops at 4.
            while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
        }
        return sample;
    }
}
