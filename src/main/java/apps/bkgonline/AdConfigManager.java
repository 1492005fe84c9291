package apps.bkgonline;

/**
 * The ad settings of the config. The splash sets each value from the config it applies and saves
 * the same values; until a value is set in this process the saved one is read, and without that a
 * built-in default. Periods and slot counts that the ad code divides by fall back to their default
 * when the value is 0 or less.
 */
public class AdConfigManager {
    private static AdConfigManager instance;

    private Integer numShowFullAd, numShowAdDl, numShowAdBh, numViewToShowAdBh, numSkipAd, numNativeAd;
    private Integer numShowNativeGrid, numPreloadNative, startIndexNativeGrid, typeGgAdManager, numPreloadGgAdManager;
    private Boolean disAllInters, disIntersDl, disReward, disBanner, disNativeAd, showAllBanner, disTimeoutDisAd;
    private boolean resetPremium = false;

    public static synchronized AdConfigManager getInstance() {
        if (instance == null) instance = new AdConfigManager();
        return instance;
    }

    private static int value(Integer set, BannerAdActivity activity, ConfigKey key, int def) {
        return set != null ? set : activity.getConfigInt(key, def);
    }

    private static int positive(Integer set, BannerAdActivity activity, ConfigKey key, int def) {
        int v = value(set, activity, key, def);
        return v > 0 ? v : def;
    }

    private static boolean flag(Boolean set, BannerAdActivity activity, ConfigKey key) {
        return set != null ? set : activity.getConfigBool(key);
    }

    public void setNumShowFullAd(int v) {
        numShowFullAd = v;
    }

    public void setNumShowAdDl(int v) {
        numShowAdDl = v;
    }

    public void setNumShowAdBh(int v) {
        numShowAdBh = v;
    }

    public void setNumViewToShowAdBh(int v) {
        numViewToShowAdBh = v;
    }

    public void setNumSkipAd(int v) {
        numSkipAd = v;
    }

    public void setNumNativeAd(int v) {
        numNativeAd = v;
    }

    public void setNumShowNativeGrid(int v) {
        numShowNativeGrid = v;
    }

    public void setNumPreloadNative(int v) {
        numPreloadNative = v;
    }

    public void setStartIndexNativeGrid(int v) {
        startIndexNativeGrid = v;
    }

    public void setTypeGgAdManager(int v) {
        typeGgAdManager = v;
    }

    public void setNumPreloadGgAdManager(int v) {
        numPreloadGgAdManager = v;
    }

    public void setDisAllInters(boolean v) {
        disAllInters = v;
    }

    public void setDisIntersDl(boolean v) {
        disIntersDl = v;
    }

    public void setDisReward(boolean v) {
        disReward = v;
    }

    public void setDisBanner(boolean v) {
        disBanner = v;
    }

    public void setDisNativeAd(boolean v) {
        disNativeAd = v;
    }

    public void setShowAllBanner(boolean v) {
        showAllBanner = v;
    }

    public void setDisTimeoutDisAd(boolean v) {
        disTimeoutDisAd = v;
    }

    /** Native ads preloaded one after another. */
    public int getFullAdLimit(BannerAdActivity activity) {
        return value(numPreloadNative, activity, ConfigKey.ERC_NUM_PRELOAD_NATIVE_INT, 2);
    }

    /** Taps counted before a tap shows an interstitial; 0 or less shows none. */
    public int getInterstitialLimit(BannerAdActivity activity) {
        return value(numViewToShowAdBh, activity, ConfigKey.ERC_NUM_VIEW_TO_SHOW_AD_BH_INT, 3);
    }

    /** Download-ad period: every n-th download shows an interstitial. */
    public int getRewardLimit(BannerAdActivity activity) {
        return positive(numShowAdDl, activity, ConfigKey.ERC_NUM_SHOW_AD_DL_INT, 3);
    }

    /** Full-ad period: every n-th page flip shows an interstitial. */
    public int getNativeLimit(BannerAdActivity activity) {
        return positive(numShowFullAd, activity, ConfigKey.ERC_NUM_SHOW_FULL_AD_INT, 3);
    }

    /** List items between two ad cells. */
    public int getBannerLimit(BannerAdActivity activity) {
        return Math.max(0, value(numShowNativeGrid, activity, ConfigKey.ERC_NUM_SHOW_NATIVE_GRID_INT, 6));
    }

    /** Native ad slots of a list; ad indexes wrap at it. */
    public int getMaxRetry(BannerAdActivity activity) {
        return positive(numNativeAd, activity, ConfigKey.ERC_NUM_NATIVE_AD_INT, 3);
    }

    public int getRefreshLimit(BannerAdActivity activity) {
        return value(numShowAdBh, activity, ConfigKey.ERC_NUM_SHOW_AD_BH_INT, 3);
    }

    /** List items before the first ad cell. */
    public int getSkipLimit(BannerAdActivity activity) {
        return Math.max(0, value(startIndexNativeGrid, activity, ConfigKey.ERC_START_INDEX_NATIVE_GRID_INT, 4));
    }

    /** Skip-ad credits one rewarded ad earns. */
    public int getRewardAmount(BannerAdActivity activity) {
        return value(numSkipAd, activity, ConfigKey.ERC_NUM_SKIP_AD_INT, 1);
    }

    /** Google native ads the native helper keeps preloaded ("ad manager" mode). */
    public int getNativeAdCount(BannerAdActivity activity) {
        return value(numPreloadGgAdManager, activity, ConfigKey.ERC_NUM_PRELOAD_GG_AD_MANAGER_INT, 0);
    }

    /** "Ad manager" mode: 0 off, 1 preload through the native helper, 2 only from the first source. */
    public int getStatus(BannerAdActivity activity) {
        return value(typeGgAdManager, activity, ConfigKey.ERC_TYPE_GG_AD_MANAGER_INT, 0);
    }

    public String getNativeAdUnit(BannerAdActivity activity) {
        return AdIdProvider.getInstance().getNativeId(activity);
    }

    /** True when a blocked banner never times out into loading. */
    public boolean isRefreshAllowed(BannerAdActivity activity) {
        return flag(disTimeoutDisAd, activity, ConfigKey.ERC_DIS_TIMEOUT_DIS_AD_BOOL);
    }

    public boolean isBannerRequestBlocked(BannerAdActivity activity) {
        return flag(disBanner, activity, ConfigKey.ERC_DIS_BANNER_BOOL);
    }

    /** True when download interstitials are off. */
    public boolean isInterstitialEnabled(BannerAdActivity activity) {
        return flag(disIntersDl, activity, ConfigKey.ERC_DIS_INTERS_DL_BOOL);
    }

    /** True when all interstitials are off. */
    public boolean isRewardEnabled(BannerAdActivity activity) {
        return flag(disAllInters, activity, ConfigKey.ERC_DIS_ALL_INTERS_BOOL);
    }

    /** True when native ads are off. */
    public boolean isNativeEnabled(BannerAdActivity activity) {
        return flag(disNativeAd, activity, ConfigKey.ERC_DIS_NATIVE_AD_BOOL);
    }

    /** True when rewarded ads are off. */
    public boolean isBannerEnabled(BannerAdActivity activity) {
        return flag(disReward, activity, ConfigKey.ERC_DIS_REWARD_BOOL);
    }

    /** True when the banner shows on every screen. */
    public boolean isAdsHidden(BannerAdActivity activity) {
        return flag(showAllBanner, activity, ConfigKey.ERC_IS_SHOW_ALL_BANNER_BOOL);
    }

    /** True when the download counter's turn shows no ad: only every getRewardLimit-th does. */
    public boolean isSlotEnabled(BannerAdActivity activity, int count) {
        return count % getRewardLimit(activity) != 0;
    }

    /** True when the page-flip counter's turn shows no ad: only every getNativeLimit-th does. */
    public boolean isSlotBlocked(BannerAdActivity activity, int count) {
        return count % getNativeLimit(activity) != 0;
    }

    /**
     * True when moving from ad slot {@code first} to {@code second} goes forward. Slots wrap at
     * getMaxRetry, so the shorter way round decides: with 5 slots, 4 to 0 is forward and 0 to 4 is
     * back.
     */
    public boolean isWithinLimit(BannerAdActivity activity, int first, int second) {
        int half = getMaxRetry(activity) / 2;
        return second >= first ? second - first <= half : first - second > half;
    }

    /** Set when the premium state changed, so the lists are rebuilt without or with ads. */
    public boolean shouldResetPremium(BannerAdActivity activity) {
        return resetPremium;
    }

    public void setResetPremium(boolean reset) {
        resetPremium = reset;
    }
}
