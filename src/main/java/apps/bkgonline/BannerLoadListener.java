package apps.bkgonline;

/**
 * Result of one banner load started by {@link AdWrapper#load}.
 */
public interface BannerLoadListener {
    void onAdFailedToLoad(AdWrapper ad);

    void onAdLoaded(AdWrapper ad);
}
