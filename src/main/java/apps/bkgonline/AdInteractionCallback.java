package apps.bkgonline;

/**
 * Events of a rewarded ad on screen, as RewardAdActivity handles them. Two names do not say what
 * they mean, so controllers call each by its meaning: {@link #onAdRewarded} when the ad has opened
 * and {@link #onAdPaused} when the user has earned the reward.
 */
public interface AdInteractionCallback {
    void onAdClicked(String adId);

    /** Playback started. */
    void onAdStarted();

    /** The ad opened. */
    void onAdRewarded();

    void onAdClosed();

    /** The user earned the reward. */
    void onAdPaused();
}
