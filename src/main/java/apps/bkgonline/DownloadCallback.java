package apps.bkgonline;

/**
 * Tells a waiting action that the step before it is over, whether or not that step (an ad, a load)
 * did anything.
 */
public interface DownloadCallback {
    void onFinished();
}
