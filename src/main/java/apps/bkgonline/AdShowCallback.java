package apps.bkgonline;

/**
 * Events of an interstitial on screen. Each does nothing unless overridden.
 */
public abstract class AdShowCallback {
    /** The ad was closed after it ran. */
    public void onDismissed() {
    }

    /** The ad could not be shown. */
    public void onFailed() {
    }

    public void onClicked(String adId) {
    }

    /** The ad is on screen: the show timeout is over and the pacing counters move on. */
    public void onReset() {
    }
}
