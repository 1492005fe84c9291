package apps.bkgonline;

/**
 * Receives the result of an asynchronous job.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
