package apps.bkgonline;

/**
 * Result of one native ad load started by {@link NativeAd2#load}.
 */
public interface NativeAdLoadListener {
    void onAdFailed(NativeAd2 ad);

    void onAdLoaded(NativeAd2 ad);
}
