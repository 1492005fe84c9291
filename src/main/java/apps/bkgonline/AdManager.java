package apps.bkgonline;

/**
 * An interstitial of one network, created by {@link AdItem#createAd()}. Load results reach the
 * {@link EventHandler} with its inverted names: onSuccess for no ad, onFailure for loaded.
 */
public abstract class AdManager {
    /** Position of the entry in the interstitial list. */
    public int index;
    /** Id of the entry's network. */
    public String adId = "";
    public boolean isLoading = false;
    public EventHandler loadCallback;
    public AdShowCallback showCallback;

    public String getAdId() {
        return adId;
    }

    public AdManager getAdInfo() {
        return this;
    }

    public abstract void load(BannerAdActivity activity, EventHandler eventHandler);

    public abstract boolean isReady();

    /** True once the ad has loaded, so a show of it that fails or times out disables its entry. */
    public abstract boolean isAvailable();

    /** Drops the ad and any pending load. */
    public abstract void release(BannerAdActivity activity);

    public abstract void show(AdShowCallback callback, BannerAdActivity activity);
}
