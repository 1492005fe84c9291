/*
 * Runs background jobs in the order they are submitted, on one daemon worker thread, then posts
 * each result to the main looper so that onPostExecute runs on the UI thread; the three execute
 * methods differ only in how the job gets its input.
 */
package apps.bkgonline;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs background jobs one after another on a worker thread and hands each result to the main
 * thread.
 */
public class TaskRunner {
    /**
     * The daemon flag keeps this worker from holding the process alive; because there is a single
     * thread, a long job delays every job queued after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "TaskRunner");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public <R> void execute(BackgroundTask<R> task) {
        executor.execute(() -> {
            R result = task.doInBackground();
            mainHandler.post(() -> task.onPostExecute(result));
        });
    }

    public <A, R> void executeWithArg(A arg, ConfigCallback<A, R> task) {
        executor.execute(() -> {
            R result = task.doInBackground(arg);
            mainHandler.post(() -> task.onPostExecute(result));
        });
    }

    @SafeVarargs
    public final <A, R> void executeWithParams(BackgroundTaskWithArgs<A, R> task, A... args) {
        executor.execute(() -> {
            R result = task.doInBackground(args);
            mainHandler.post(() -> task.onPostExecute(result));
        });
    }
}
