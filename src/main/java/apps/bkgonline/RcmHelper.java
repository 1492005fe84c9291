package apps.bkgonline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs a video recommendation data sync: the selected items' data files load side by side, are
 * written one at a time in selection order, and the outcome goes to the listener on the main
 * thread. After release() nothing more is written or told.
 */
public class RcmHelper {
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile boolean released;

    public <T> void start(final VideoRecommendCallback<T> callback, final String tag, final ResultCallback<Boolean> listener) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Boolean result = sync(callback, tag);
                    if (result != null && !released) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (!released) {
                                    listener.onResult(result);
                                }
                            }
                        });
                    }
                }
            });
        } catch (Throwable e) {
            // released: the executor takes no more work
            e.printStackTrace();
        }
    }

    /** False when nothing was selected, null once released, else what onDownloadFinished answers. */
    private <T> Boolean sync(final VideoRecommendCallback<T> callback, String tag) {
        try {
            ArrayList<T> items = callback.selectItems(tag);
            if (items == null || items.isEmpty()) {
                return false;
            }
            List<Future<VideoRcmResult>> loads = new ArrayList<>();
            for (final T item : items) {
                loads.add(executor.submit(() -> callback.loadData(item)));
            }
            int written = 0;
            String done = "";
            String failed = "";
            for (Future<VideoRcmResult> load : loads) {
                if (released) {
                    return null;
                }
                try {
                    VideoRcmResult result = load.get();
                    // a file that could not be had counts against the total only
                    if (result != null) {
                        String label = "_" + result.getSource() + "-" + result.getId() + "-" + result.getVersion();
                        if (callback.saveData(result)) {
                            written++;
                            done += label;
                        } else {
                            failed += label;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            return released ? null : callback.onDownloadFinished(items.size(), written, done, failed);
        } catch (Throwable e) {
            e.printStackTrace();
            return released ? null : Boolean.FALSE;
        }
    }

    public void release() {
        released = true;
        executor.shutdownNow();
    }
}
