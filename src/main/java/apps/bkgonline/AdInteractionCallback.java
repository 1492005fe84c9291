package apps.bkgonline;

/**
 * Events of a rewarded ad on screen, as RewardAdActivity handles them.
 */
public interface AdInteractionCallback {
    void onAdClicked(String adId);

    /** Playback started. */
    void onAdStarted();

    /** The ad opened. */
    void onAdOpened();

    void onAdClosed();

    /** The user earned the reward. */
    void onAdRewarded();
}
