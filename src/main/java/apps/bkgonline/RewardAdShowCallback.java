package apps.bkgonline;

/**
 * Result of showing a rewarded ad.
 */
public interface RewardAdShowCallback {
    /** True once the ad is on screen; false when it closed, failed to show or timed out. */
    void onAdResult(boolean shown);

    /** The user earned the reward. */
    void onRewarded();
}
