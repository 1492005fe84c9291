package apps.bkgonline;

/**
 * A BackgroundTask that takes its arguments from TaskRunner.executeWithParams.
 */
public abstract class BackgroundTaskWithArgs<A, R> {
    @SuppressWarnings("unchecked")
    public abstract R doInBackground(A... args);

    public void onPostExecute(R result) {
    }
}
