package apps.bkgonline;

/**
 * A job for TaskRunner: doInBackground runs on a worker thread, onPostExecute then gets its result
 * on the main thread.
 */
public abstract class BackgroundTask<R> {
    public abstract R doInBackground();

    public void onPostExecute(R result) {
    }
}
