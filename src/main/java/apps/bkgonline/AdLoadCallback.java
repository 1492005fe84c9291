package apps.bkgonline;

/**
 * Result of loading a rewarded ad. The controller passed may be null when the result comes from
 * the selection logic rather than from a network.
 */
public abstract class AdLoadCallback {
    /** The ad is loaded and can be shown. */
    public abstract void onAdLoaded(AdController adController);

    /** No ad: the load failed, timed out or nothing could be loaded. */
    public abstract void onAdFailed(AdController adController);
}
