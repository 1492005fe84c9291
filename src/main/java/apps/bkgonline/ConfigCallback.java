package apps.bkgonline;

/**
 * A BackgroundTask that takes one argument from TaskRunner.executeWithArg.
 */
public abstract class ConfigCallback<A, R> {
    public abstract R doInBackground(A arg);

    public void onPostExecute(R result) {
    }
}
