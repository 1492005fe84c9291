/*
 * Runs a rotating banner ad slot for subclass activities and keeps per-session ad click and show
 * counters. initBannerAd parses the ad config list and calls loadNextAd. loadNextAd picks an
 * entry, creates a wrapper and hands it to loadAdWrapper. On success the load callback goes to
 * attachAdView and then schedules the next refresh. On failure it goes to handleLoadFailure, which
 * retries the same unit, drops repeatedly failing rotating units, or advances until the round
 * returns to lastShownIndex. Every refresh runs through one Handler and one Runnable, gated by
 * isPaused, isBannerVisible and hasActiveAd. The lifecycle callbacks pause, resume and tear this
 * loop down through releaseBannerAd, resumeBannerAd and destroyBannerAd.
 */
package apps.bkgonline;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import td368.apps.bkgonline.app.MyApplication;

public abstract class BannerAdActivity extends CoreActivity {

    public int adSetting;

    /**
     * Passed to AdConfigItem.isFiltered while loadAdConfigs builds the list, so a change only
     * takes effect when the list is rebuilt.
     */
    public boolean disableAds = false;

    // ── Trạng thái vòng đời ──
    public boolean isPaused = false;

    /**
     * Click counters are kept in instance state and preferences. countClickBanner is incremented
     * by the banner click listener in loadAdWrapper.
     */
    public int countClickBanner = 0;
    public int countClickInterstitial = 0;
    public int countClickReward = 0;
    public int countClickNative = 0;
    public int countSkipAd = 0;
    /**
     * Both show counters start at 1, and their setters clamp to at least 1, so buildCountParams
     * always emits them.
     */
    public int countShowFullAd = 1;
    public int countShowAdDl = 1;

    // ── Trạng thái hiển thị quảng cáo ──
    public boolean hasActiveAd = false;
    /**
     * Together with lastLoadTime, decides whether resume or refresh loads a new ad: a reload is
     * due when this is true and more than refreshIntervalMs has passed since lastLoadTime.
     */
    public boolean hasLoadedOnce = false;
    public long lastLoadTime = 0;
    /**
     * Incremented by onRefreshTick while requests are blocked and refresh is disallowed, up to 23.
     * loadNextAd keeps deferring only while this is below 23.
     */
    public int retryAttempt = 0;
    /**
     * The wrapper whose view sits in the container. attachAdView destroys it when replacing it,
     * and destroyBannerAd destroys it and sets it to null.
     */
    public AdWrapper currentAd;
    /**
     * Set by initBannerAd and reloadBannerIfPending, which start a load themselves. The next
     * resumeBannerAd call then clears it and returns without loading.
     */
    public boolean skipNextResume = false;
    /**
     * While false, scheduleNextLoad posts nothing and attachAdView keeps llAds gone.
     */
    public boolean isBannerVisible = true;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity.
     */
    public Handler handler = new Handler();
    /**
     * Set in initBannerAd from a config value in seconds: the default 30 gives 30000. It stays 0
     * until then.
     */
    public int refreshIntervalMs;
    /**
     * A single Runnable instance, so one removeCallbacks call cancels ticks posted by both
     * scheduleNextLoad and scheduleFirstLoad.
     */
    public Runnable refreshRunnable = this::onRefreshTick;

    // ── Cấu hình ad ──
    // adConfigList: danh sách cấu hình ad sau khi lọc
    // tmpDisabledCache: -1 = chưa kiểm tra, 0 = không disabled, 1 = disabled
    public ArrayList<AdConfigItem> adConfigList = null;
    public int tmpDisabledCache = -1;
    // Số lần retry hiện tại khi load fail
    public int adRetryCount = 0;
    // Index của ad unit bắt đầu vòng xoay — dừng vòng xoay khi quay lại index này
    public int lastShownIndex = 0;
    /**
     * Set while a wrapper is loading and cleared by either listener callback.
     * refreshBannerIfNeeded returns early while it is set.
     */
    public boolean isLoading = false;
    // ── Native ad ──
    public NativeAdHelper nativeAdHelper;

    /**
     * Handler tick: it advances the blocked-request counter when refresh is not allowed, then
     * always calls loadNextAd, which decides whether to defer. Throwables are caught so nothing
     * escapes into the looper.
     */
    private void onRefreshTick() {
        try {
            if (isBannerRequestBlocked() && !AdConfigManager.getInstance().isRefreshAllowed(getBannerActivity()))
                if (retryAttempt < 23) retryAttempt++;
            loadNextAd();
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }

    /**
     * Lấy danh sách ad config, nạp lần đầu khi chưa có.
     */
    public ArrayList<AdConfigItem> getAdConfigList() {
        // If parsing failed or the JSON array was empty, the list stays null, and every caller
        // treats null as an empty list.
        if (adConfigList == null)
            loadAdConfigs();
        return adConfigList;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Event counting
    // ─────────────────────────────────────────────────────────────────────────
    public ArrayList<PrefEntry> buildCountParams() {
        // Builds preference entries whose keys match those read by loadAdCounts, adding only
        // counters above zero. For example, banner clicks 2 and other clicks 0 give three entries:
        // the two show counters and count_click_banner.
        ArrayList<PrefEntry> params = new ArrayList<>();

        if (countShowFullAd > 0)
            params.add(new IntParam("count_to_show_full_ad", countShowFullAd));

        if (countShowAdDl > 0)
            params.add(new IntParam("count_show_ad_dl", countShowAdDl));

        if (countClickBanner > 0)
            params.add(new IntParam("count_click_banner", countClickBanner));

        if (countClickInterstitial > 0)
            params.add(new IntParam("count_click_interstitial", countClickInterstitial));

        if (countClickReward > 0)
            params.add(new IntParam("count_click_reward", countClickReward));

        if (countClickNative > 0)
            params.add(new IntParam("count_click_native", countClickNative));
        return params;
    }

    /**
     * Returns one entry per nonzero click counter and builds a summary of a letter plus a count in
     * the fixed order B, I, R, N. For example, banner 2 and native 1 give "B2N1".
     */
    public ArrayList<AnalyticsAppEntry> buildClickEvents() {
        ArrayList<AnalyticsAppEntry> e = new ArrayList<>();
        String sArr = "";
        if (countClickBanner > 0) {
            e.add(new AnalyticsAppEntry("CountClickBanner", countClickBanner + ""));
            sArr += "B" + countClickBanner;
        }
        if (countClickInterstitial > 0) {
            e.add(new AnalyticsAppEntry("CountClickInterstitial", countClickInterstitial + ""));
            sArr += "I" + countClickInterstitial;
        }
        if (countClickReward > 0) {
            e.add(new AnalyticsAppEntry("CountClickReward", countClickReward + ""));
            sArr += "R" + countClickReward;
        }
        if (countClickNative > 0) {
            e.add(new AnalyticsAppEntry("CountClickNative", countClickNative + ""));
            sArr += "N" + countClickNative;
        }

        // Gửi sự kiện nếu tổng click >= 3
        if ((countClickBanner + countClickInterstitial + countClickReward + countClickNative) >= 3) {
            Analytics.logEvent("CountAdClickEvent",
                    new AnalyticsEvent("OtherActions", MyApplication.getAndroidDeviceId()+"_"+ MyApplication.getUserCountry()+"_" + sArr ));
        }

        return e;
    }

    public final void loadNextAd() {
        try {
            // Clears any pending tick first, so the tick scheduled by whichever path follows
            // replaces it.
            cancelRefresh();
            // Banner đang bị chặn và chưa đủ số lần chờ → hẹn lại
            if (isBannerRequestBlocked())
                if (retryAttempt < 23) {
                    scheduleNextLoad(true);
                    return;
                }

            ArrayList<AdConfigItem> list = getAdConfigList();
            if (list == null || list.isEmpty()) {
                // With no configs, the wait is refreshIntervalMs if an ad is showing and 15 s
                // otherwise.
                scheduleNextLoad(false);
                return;
            }

            // Xác định index hiện tại theo currentAd
            int idx = 0;
            // Uses the stored index when it is still in range. Otherwise it scans by ad unit id,
            // and the last match wins; no match leaves 0. For example, index 2 after the list
            // shrank to two entries falls back to the scan.
            if (currentAd != null) {
                if (currentAd.index < list.size())
                    idx = currentAd.index;
                else
                    for (int i = 0; i < list.size(); i++) {
                        if (currentAd.getAdUnitId().equals(list.get(i).id)) {
                            idx = i;
                        }
                    }
            }
            AdConfigItem it = list.get(idx);
            // When rotation is past the head, an ad is showing and the item reports itself skipped
            // for the current fallback state, rotation restarts at index 0.
            if (idx != 0 && hasActiveAd && it.isSkipped(currentAd != null && currentAd.isFallback())) {
                idx = 0;
                it = list.get(idx);
            }
            // An exhausted item is stepped over once, wrapping to 0; the entry after it is not
            // rechecked. A single-entry list just waits.
            if (it.isExhausted()) {
                if (list.size() == 1) {
                    scheduleNextLoad(true);
                    return;
                }
                idx = idx + 1;
                if (idx >= list.size()) idx = 0;
                it = list.get(idx);
            }

            AdWrapper tiepTheo = it.createWrapper();
            if (tiepTheo == null) {
                scheduleNextLoad(false);
                return;
            }
            // The index travels with the wrapper so that attachAdView and handleLoadFailure can
            // map it back to its config entry.
            tiepTheo.index = idx;

            if (!ConfigFileUtils.isDeviceSupported(this)) {
                scheduleNextLoad(true);
                return;
            }

            // Marks the start of a rotation round. handleLoadFailure stops advancing when it comes back
            // here.
            lastShownIndex = tiepTheo.index;
            loadAdWrapper(tiepTheo);
        } catch (Throwable th) {
            th.printStackTrace();
            // Any throwable ends in a short retry, so the refresh loop keeps going.
            scheduleNextLoad(true);
        }
    }

    public int getFullAdLimit() {
        return AdConfigManager.getInstance().getFullAdLimit(getBannerActivity());
    }

    public int getInterstitialLimit() {
        return AdConfigManager.getInstance().getInterstitialLimit(getBannerActivity());
    }

    public int getRewardLimit() {
        return AdConfigManager.getInstance().getRewardLimit(getBannerActivity());
    }

    public int getNativeLimit() {
        return AdConfigManager.getInstance().getNativeLimit(getBannerActivity());
    }

    /**
     * Returns the manager's banner limit.
     */
    public int getItemsBetweenAds() {
        return AdConfigManager.getInstance().getBannerLimit(getBannerActivity());
    }

    public int getMaxRetry() {
        return AdConfigManager.getInstance().getMaxRetry(getBannerActivity());
    }

    public int getMaxRetryTotal() {
        // For example, a max retry of 3 gives 6.
        return getMaxRetry() * 2;
    }

    public int getRefreshLimit() {
        return AdConfigManager.getInstance().getRefreshLimit(getBannerActivity());
    }

    public String getUrlPrefix(int index) {
        return getUrlPrefixHelper().getPrefix(this, index);
    }

    public int getItemsBeforeFirstAd() {
        // Returns the manager's skip limit.
        return AdConfigManager.getInstance().getSkipLimit(getBannerActivity());
    }

    public String getPhotoRcmInfo() {
        return getUrlPrefixHelper().getJson(this);
    }

    public UrlPrefixHelper urlPrefixHelper = null;

    public final UrlPrefixHelper getUrlPrefixHelper() {
        // Created and initialised on first use; later calls share the same instance.
        if (urlPrefixHelper == null) {
            urlPrefixHelper = new UrlPrefixHelper();
            urlPrefixHelper.init(this);
        }
        return urlPrefixHelper;
    }

    public String decryptUrlPrefix(int index) {
        return getUrlPrefixHelper().decryptPrefix(this, index);
    }

    public void cacheAdId(String adapterId) {
        try {
            // Store failures are only logged, so the click listener still finishes logging.
            AdCacheStore.getInstance(getActivityContext()).addAdId(getActivityContext(), adapterId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Check xem banner đã được hiển thị lên chưa.
     *
     * @return true nếu đã có banner view trong container.
     */
    public boolean isBannerShown() {
        try {
            // Returns false when ads are not allowed, for premium users, or on any exception, such
            // as a missing container.
            if (!isAdAllowed() || isPremiumUser()) return false;
            LinearLayout lnBannerAd = findViewById(R.id.llContainerAd);
            return lnBannerAd.getChildCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void hideBannerAd() {
        try {
            // Nothing happens for premium users or when isAdsHidden reports true.
            if (isPremiumUser() || isAdsHidden())
                return;
            // Clearing visibility stops scheduleNextLoad from posting new ticks.
            isBannerVisible = false;
            if (isAdAllowed() && !isPremiumUser()) {
                View llAds = findViewById(R.id.llAds);
                if (llAds.isShown())
                    llAds.setVisibility(View.GONE);
                cancelRefresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the rotation state and re-parses the configs before the first load.
     */
    public void initBannerAd() {
        try {
            if (isPremiumUser())
                return;
            // For example, the default 30 gives 30000 ms.
            refreshIntervalMs = getConfigInt(ConfigKey.ERC_NUM_S_REFRESH_BANNER_INT, 30) * 1000;
            hasLoadedOnce = true;
            // Marks a load as having just happened, so the freshness checks in resume and refresh
            // measure from this moment.
            lastLoadTime = System.currentTimeMillis();
            loadAdConfigs();
            adRetryCount = 0;
            hasActiveAd = false;
            currentAd = null;
            // The onResume that follows setup returns once instead of starting a second load.
            skipNextResume = true;
            // The banner is marked visible only when isAdsHidden reports true, and llAds is shown
            // only if requests are not blocked. Otherwise it stays invisible and no refresh ticks
            // are posted.
            if (isAdsHidden()) {
                isBannerVisible = true;
                if (!isBannerRequestBlocked()) {
                    findViewById(R.id.llAds).setVisibility(View.VISIBLE);
                }
            } else {
                isBannerVisible = false;
            }
            loadNextAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadAdCounts() {
        // The two show counters default to 1 and go through the clamping setters; the other
        // counters use getIntPref's own default.
        setShowFullAdCount(getIntPref("count_to_show_full_ad", 1));
        setShowAdDlCount(getIntPref("count_show_ad_dl", 1));
        countSkipAd = getIntPref("count_skip_ad");
        countClickBanner = getIntPref("count_click_banner");
        countClickInterstitial = getIntPref("count_click_interstitial");
        countClickReward = getIntPref("count_click_reward");
        countClickNative = getIntPref("count_click_native");
    }

    public final void setShowFullAdCount(int count) {
        // Zero or negative input becomes 1.
        countShowFullAd = Math.max(1, count);
    }

    public final void setShowAdDlCount(int count) {
        countShowAdDl = Math.max(1, count);
    }

    // Nạp danh sách ad từ config, dùng cấu hình mặc định khi config trống
    public final void loadAdConfigs() {
        try {
            String configJson = getConfigString(ConfigKey.ERC_LIST_BANNER_AD_JS_ARR);
            // The built-in fallback has two entries, both with max_retry 0; the second has rotate
            // set.
            String json = TextUtils.isEmpty(configJson)
                    ? "[{\"id\":\"pa\",\"max_retry\":0},{\"id\":\"un\",\"max_retry\":0,\"rotate\":true}]" : configJson;
            JSONArray array = new JSONArray(json);
            // A new list replaces the old one only when the array has elements. A parse error
            // before that leaves the previous list, and an error mid-loop leaves the partly filled
            // list.
            if (array.length() > 0) {
                adConfigList = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    AdConfigItem item = new AdConfigItem(jsonObject);
                    // Entries that isFiltered rejects for the disableAds and tmp-disabled flags
                    // are dropped, so list indexes count only the kept entries.
                    if (!item.isFiltered(disableAds, isTmpDisabled())) {
                        adConfigList.add(item);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // ÁNH XẠ
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Kiểm tra banner có đang yêu cầu ẩn hay không.
     */
    public boolean isBannerRequestBlocked() {
        return AdConfigManager.getInstance().isBannerRequestBlocked(getBannerActivity());
    }

    /**
     * Kiểm tra luồng interstitial còn được config cho phép hay không.
     */
    public boolean isInterstitialEnabled() {
        return AdConfigManager.getInstance().isInterstitialEnabled(getBannerActivity());
    }

    /**
     * Kiểm tra luồng reward còn được config cho phép hay không.
     */
    public boolean isRewardEnabled() {
        return AdConfigManager.getInstance().isRewardEnabled(getBannerActivity());
    }

    /**
     * Kiểm tra native slot còn được config cho phép hay không.
     */
    public boolean isNativeEnabled() {
        return AdConfigManager.getInstance().isNativeEnabled(getBannerActivity());
    }

    /**
     * Kiểm tra banner slot còn được config cho phép hay không.
     */
    public boolean isBannerEnabled() {
        return AdConfigManager.getInstance().isBannerEnabled(getBannerActivity());
    }

    /**
     * Kiểm tra user có đang là premium không.
     */
    public boolean isPremiumUser() {
        return PremiumManager.getInstance().isPremiumUser(getBannerActivity());
    }

    /**
     * Check xem adapterId đã xuất hiện trong cache chưa.
     *
     * @param adapterId ID cần check
     * @return true nếu đã tồn tại trong cache.
     */
    public boolean hasCachedAdId(String adapterId) {
        try {
            // Any store failure reports the id as not cached.
            return AdCacheStore.getInstance(getActivityContext()).containsAdId(adapterId);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Returns early when the activity is already finishing.
        if (isFinishing()) return;
        isPaused = false;
    }

    @Override
    public void onRestoreInstanceState(Bundle saved) {
        super.onRestoreInstanceState(saved);
        try {
            if (isFinishing()) return;
            // Keys match onSaveInstanceState, where countShowAd holds countShowFullAd. The show
            // counters go through the clamping setters.
            countClickBanner = saved.getInt("countClickBanner", 0);
            countClickInterstitial = saved.getInt("countClickInterstitial", 0);
            countClickReward = saved.getInt("countClickReward", 0);
            countClickNative = saved.getInt("countClickNative", 0);
            setShowFullAdCount(saved.getInt("countShowAd", 1));
            setShowAdDlCount(saved.getInt("countShowAdDL", 1));
            countSkipAd = saved.getInt("countSkipAd", 0);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Static forwarders called from the anonymous listener in loadAdWrapper. setLoading returns
     * the value it stored.
     */
    public static boolean setLoading(BannerAdActivity activity, boolean value) {
        activity.isLoading = value;
        return value;
    }

    public static void handleLoadFailure(BannerAdActivity activity, AdWrapper ad) {
        activity.handleLoadFailure(ad);
    }

    public static void scheduleNextLoad(BannerAdActivity activity, boolean value) {
        activity.scheduleNextLoad(value);
    }

    /**
     * Posts a backup tick at twice the refresh interval before starting, so the rotation goes on
     * if neither callback arrives. With 30000 ms it fires after 60000 ms. A failure advances
     * through handleLoadFailure; a success attaches the view and schedules the normal refresh.
     */
    public final void loadAdWrapper(AdWrapper carga) {
        // The backup tick is posted before the load, so it exists even if the load calls back
        // synchronously.
        scheduleFirstLoad();
        // Set before load, so refreshBannerIfNeeded does not start a second load meanwhile.
        isLoading = true;
        carga.load(this, new BannerLoadListener() {
            @Override
            public void onAdFailedToLoad(AdWrapper ad) {
                setLoading(BannerAdActivity.this, false);
                handleLoadFailure(BannerAdActivity.this, ad);
            }

            @Override
            public void onAdLoaded(AdWrapper ad) {
                setLoading(BannerAdActivity.this, false);
                BannerAdActivity.this.attachAdView(ad);
                // If attachAdView succeeded, hasActiveAd is true and the next tick waits
                // refreshIntervalMs; otherwise it waits 15 s. The call also removes the backup
                // tick.
                scheduleNextLoad(BannerAdActivity.this, false);
            }
        }, ad -> {
            countClickBanner++;
            cacheAdId(ad);
            Analytics.logEvent("AdBanner", ad + "_" + getAdUnitId());
        });
    }

    public void setPhotoRcmInfo(String json) {
        getUrlPrefixHelper().setJson(this, json);
    }

    public boolean isWithinLimit(int first, int second) {
        return AdConfigManager.getInstance().isWithinLimit(getBannerActivity(), first, second);
    }

    public boolean isAdsHidden() {
        return AdConfigManager.getInstance().isAdsHidden(getBannerActivity());
    }

    public boolean isSlotEnabled(int order) {
        return AdConfigManager.getInstance().isSlotEnabled(getBannerActivity(), order);
    }

    public boolean isSlotBlocked(int order) {
        return AdConfigManager.getInstance().isSlotBlocked(getBannerActivity(), order);
    }

    public abstract boolean isAdAllowed();

    public boolean isTmpDisabled() {
        // Reads the config flag once and caches it as 1 or 0. If the read throws, the cache stays
        // -1, this call returns false, and the next call tries again.
        if (tmpDisabledCache == -1) {
            try {
                tmpDisabledCache =
                        getConfigBool(ConfigKey.ERC_TMP_DIS_BOOL)
                                ? 1 : 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tmpDisabledCache == 1;
    }

    public boolean recordAdTimestamp(long ts, boolean logAd) {
        try {
            // A ts of 0 means now. Store failures return false.
            return AdCacheStore.getInstance(getActivityContext()).recordTimestamp(this, ts == 0 ? System.currentTimeMillis() : ts, logAd);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public abstract String getAdUnitId();

    // ─────────────────────────────────────────────────────────────────────────
    // Public API
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void onDestroy() {
        // Whatever the premium state, the ad and its pending tick go with the activity.
        destroyBannerAd(true);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // isPaused is set before releasing, so no tick is posted during the pause.
        isPaused = true;
        releaseBannerAd(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // isPaused is cleared before resumeBannerAd, whose scheduling depends on it.
        isPaused = false;
        resumeBannerAd(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // Keys must match those read in onRestoreInstanceState.
            outState.putInt("countClickBanner", countClickBanner);
            outState.putInt("countClickInterstitial", countClickInterstitial);
            outState.putInt("countClickReward", countClickReward);
            outState.putInt("countClickNative", countClickNative);
            outState.putInt("countShowAd", countShowFullAd);
            outState.putInt("countShowAdDL", countShowAdDl);
            outState.putInt("countSkipAd", countSkipAd);
        } catch (Throwable th) {
            th.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Dừng vòng lặp refresh. Gọi trong {@code onPause()}.
     */
    public void releaseBannerAd(boolean requireFullAd) {
        // With requireFullAd false, it acts only when isAdsHidden and isAdAllowed both return
        // true. With requireFullAd true, it acts only when isAdsHidden returns false.
        // resumeBannerAd uses the same gates.
        try {
            if (isPremiumUser())
                return;
            if (!requireFullAd && (!isAdsHidden() || !isAdAllowed()))
                return;
            if (requireFullAd && isAdsHidden())
                return;
            if (currentAd != null)
                currentAd.pause();
            cancelRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from the failure callback. It retries or advances, and every path ends by loading a
     * wrapper or scheduling a tick.
     */
    public final void handleLoadFailure(AdWrapper wrapper) {
        try {
            cancelRefresh();
            if (wrapper == null) {
                scheduleNextLoad(true);
                return;
            }
            try {
                // Exceptions from destroy are only logged, so rotation continues.
                wrapper.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }

            ArrayList<AdConfigItem> list = getAdConfigList();
            if (list == null || list.isEmpty()) {
                scheduleNextLoad(true);
                return;
            }

            // Resolve index cho wrapper
            int index = wrapper.index;
            // Same index resolution as loadNextAd: the stored index if in range, else the last
            // entry with a matching id, else 0.
            if (index >= list.size()) {
                index = 0;
                for (int i = 0; i < list.size(); i++) {
                    if (wrapper.getAdUnitId().equals(list.get(i).id)) {
                        index = i;
                    }
                }
            }

            // Retries apply only when the failing unit has the same ad unit id as the displayed
            // one. For example, maxRetry 2 gives two retries, each after 15 s, before advancing.
            if (hasActiveAd && currentAd != null && currentAd.getAdUnitId().equals(wrapper.getAdUnitId())) {
                if (!ConfigFileUtils.isDeviceSupported(this)) {
                    scheduleNextLoad(true);
                    return;
                }
                AdConfigItem cfgCycle = list.get(index);
                if (adRetryCount < cfgCycle.maxRetry) {
                    adRetryCount++;
                    scheduleNextLoad(true);
                    return;
                }
                // A rotating item counts its exhausted retry rounds. On the third, with more than
                // one entry left, it is removed from the list, which is adConfigList itself.
                if (cfgCycle.rotate) {
                    cfgCycle.retryCount++;
                    if (cfgCycle.retryCount > 2 && list.size() > 1) {
                        list.remove(index);
                        adConfigList = list;
                        if (list.size() == 1) {
                            scheduleNextLoad(true);
                            return;
                        }
                        // Stepping back makes index + 1 point at the entry that slid into the
                        // removed slot. For example, removing B from [A,B,C] at 1 gives index 0
                        // and next 1, which is C.
                        index--;
                    }
                }
            }

            // Advance tới ad unit kế tiếp
            adRetryCount = 0;
            int nextIndex = index + 1;
            if (nextIndex >= list.size()) {
                // At the end of the list, rotation wraps to 0 only while an ad is showing;
                // otherwise it waits 15 s.
                if (!hasActiveAd) {
                    scheduleNextLoad(true);
                    return;
                }
                nextIndex = 0;
            }
            // Returning to the unit that started the round means each unit has been tried, so
            // rotation waits 15 s. For example, with lastShownIndex 1 and three entries, failures
            // move 1→2→0, and the next step to 1 stops.
            if (nextIndex == lastShownIndex) {
                scheduleNextLoad(true);
                return;
            }

            AdConfigItem nextCfg = list.get(nextIndex);
            // Skip disabled
            if (nextCfg.isExhausted()) {
                if (list.size() == 1) {
                    scheduleNextLoad(true);
                    return;
                }
                nextIndex = nextIndex + 1;
                if (nextIndex >= list.size()) {
                    nextIndex = 0;
                }
                if (nextIndex == lastShownIndex) {
                    scheduleNextLoad(true);
                    return;
                }
                nextCfg = list.get(nextIndex);
            }

            AdWrapper cargaTiepTheo = nextCfg.createWrapper();
            if (cargaTiepTheo == null) {
                scheduleNextLoad(false);
                return;
            }
            cargaTiepTheo.index = nextIndex;

            if (!ConfigFileUtils.isDeviceSupported(this)) {
                scheduleNextLoad(true);
                return;
            }

            // lastShownIndex is not updated here, so the end of the round stays fixed at where
            // loadNextAd started it.
            loadAdWrapper(cargaTiepTheo);
            return;
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // Reached only when the try body threw, since every other path returns.
        scheduleNextLoad(true);
    }

    /**
     * Resume hoặc tải lại quảng cáo khi quay lại foreground. Gọi trong {@code
     * onResume()}.
     */
    public void resumeBannerAd(boolean requireFullAd) {
        if (isPremiumUser())
            return;
        if (!requireFullAd && (!isAdsHidden() || !isAdAllowed())) return;
        if (requireFullAd && isAdsHidden()) return;
        // Consumes the one-shot flag set by initBannerAd or reloadBannerIfPending.
        if (skipNextResume) {
            skipNextResume = false;
            return;
        }
        try {
            // Acts when the banner is marked visible or when isAdsHidden reports true.
            if (isBannerVisible || isAdsHidden()) {
                View llAds = findViewById(R.id.llAds);
                if (!isBannerRequestBlocked() && !llAds.isShown()) llAds.setVisibility(View.VISIBLE);
                isBannerVisible = true;
                if (currentAd == null) hasActiveAd = false;

                // For example, with a 30000 ms interval and 45 s away, a new ad is loaded.
                // Otherwise an existing ad resumes and the next tick comes after 15 s.
                if (hasLoadedOnce && System.currentTimeMillis() - lastLoadTime > refreshIntervalMs) {
                    loadNextAd();
                } else {
                    hasLoadedOnce = true;
                    if (currentAd == null) {
                        hasActiveAd = false;
                        loadNextAd();
                    } else {
                        currentAd.resume();
                        scheduleNextLoad(true);
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Hiện lại banner; tải ad mới nếu container trống hoặc đã quá chu kỳ refresh.
     */
    public void refreshBannerIfNeeded() {
        // Unlike resumeBannerAd, this returns for premium users or when isAdsHidden reports true,
        // and it marks the banner visible only if requests are not blocked.
        try {
            if (isPremiumUser() || isAdsHidden())
                return;
            if (!isBannerRequestBlocked()) {
                isBannerVisible = true;
                View llAds = findViewById(R.id.llAds);
                if (!llAds.isShown())
                    llAds.setVisibility(View.VISIBLE);
            }
            // Returns while a load is in flight, after the container has been shown.
            if (isLoading)
                return;

            LinearLayout lnBannerAd = findViewById(R.id.llContainerAd);

            // Keeps the current banner when the container has a child and it is fresh or has not
            // counted as loaded yet. For example, loaded 10 s ago with a 30 s interval, it is
            // kept; loaded 40 s ago, a new ad loads.
            if (lnBannerAd.getChildCount() > 0
                    && (!hasLoadedOnce || System.currentTimeMillis() - lastLoadTime < refreshIntervalMs)) {
                hasLoadedOnce = true;
                scheduleNextLoad(true); // đã có banner → lên lịch tick sau
            } else {
                loadNextAd(); // cần banner mới → load ngay
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Giải phóng toàn bộ ad view và ẩn banner.
     */
    public void destroyBannerAd(boolean requireFullAd) {
        try {
            // Cleared before the early returns, so no further ticks post even when the rest is
            // skipped.
            isBannerVisible = false;
            if (!isAdAllowed()) return;
            // requireFullAd true skips the premium check, but isAdAllowed must still hold.
            if (!requireFullAd && isPremiumUser()) return;
            ((LinearLayout) findViewById(R.id.llContainerAd)).removeAllViews();
            findViewById(R.id.llAds).setVisibility(View.GONE);
            hasActiveAd = false;
            if (currentAd != null) {
                currentAd.destroy();
                currentAd = null;
            }
            cancelRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Thay thế view quảng cáo hiện tại trong container bằng view của {@code carga}.
     */
    public void attachAdView(AdWrapper carga) {
        // Returns without touching the container or currentAd while requests are blocked (the
        // loaded wrapper is destroyed) or the wrapper has no view. Otherwise the previous ad is
        // destroyed before the new view takes its place.
        try {
            if (isBannerRequestBlocked()) {
                if (carga != null) carga.destroy();
                return;
            }
            if (carga == null || carga.getView() == null)
                return;

            View llAds = findViewById(R.id.llAds);
            LinearLayout lnBannerAd = findViewById(R.id.llContainerAd);

            // The old view is removed and the previous wrapper destroyed before the new view goes
            // in; at this point currentAd still refers to the old ad.
            lnBannerAd.removeAllViews();
            if (currentAd != null)
                currentAd.destroy();

            if (!isBannerVisible) {
                if (llAds.isShown())
                    llAds.setVisibility(View.GONE);
            } else {
                if (!llAds.isShown())
                    llAds.setVisibility(View.VISIBLE);
            }

            lnBannerAd.addView(carga.getView(), createAdLayoutParams());

            // Checked again after addView, so llAds ends up gone whenever isBannerVisible is
            // false.
            if (!isBannerVisible) {
                if (llAds.isShown())
                    llAds.setVisibility(View.GONE);
            }

            currentAd = carga;
            adRetryCount = 0;
            hasActiveAd = true;
            // A load while hidden does not count as loaded once, so the next resume or refresh
            // treats the banner as due.
            hasLoadedOnce = isBannerVisible;
            lastLoadTime = System.currentTimeMillis();

            ArrayList<AdConfigItem> list = getAdConfigList();
            if (list == null || list.isEmpty()) return;
            // Resolve effectiveIndex: ưu tiên index, fallback scan by id nếu out-of-bounds
            int effectiveIndex = carga.index;
            if (effectiveIndex >= list.size()) {
                effectiveIndex = 0;
                for (int i = 0; i < list.size(); i++) {
                    if (carga.getAdUnitId().equals(list.get(i).id)) {
                        effectiveIndex = i;
                    }
                }
            }
            // Success resets that entry's failure rounds, so handleLoadFailure needs three new
            // rounds before removing it.
            list.get(effectiveIndex).retryCount = 0;
        } catch (Throwable h) {
            h.printStackTrace();
        }
    }

    public void flushAdQueue() {
        try {
            // Does nothing until getNativeAdHelper has created the helper.
            if (nativeAdHelper != null) nativeAdHelper.flush();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Scheduling
    // ─────────────────────────────────────────────────────────────────────────

    public final LinearLayout.LayoutParams createAdLayoutParams() {
        // Sizes the ad view to its content and centres it horizontally in the container.
        LinearLayout.LayoutParams vl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vl.gravity = Gravity.CENTER_HORIZONTAL;
        return vl;
    }

    /**
     * Lên lịch load tiếp theo. Dùng chung cho mọi trường hợp:
     * - Load lỗi mới
     * - Đã có banner nhưng đã đến lúc refresh
     */
    public final void scheduleNextLoad(boolean shortDelay) {
        try {
            // Removes any pending tick first, then posts at most one new tick, and none while
            // paused or hidden.
            handler.removeCallbacks(refreshRunnable);
            if (isPaused || !isBannerVisible) return;
            long delay = 15_000L; // default 15s
            // The delay is 15 s unless an ad is showing and a short delay was not asked for. For
            // example, hasActiveAd with false gives refreshIntervalMs, 30000 by default.
            if (hasActiveAd && !shortDelay) {
                delay = refreshIntervalMs; // đã có banner → refreshIntervalMs
            }
            handler.postDelayed(refreshRunnable, delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Hẹn tick dự phòng khi đang load, sau gấp đôi chu kỳ refresh
    public final void scheduleFirstLoad() {
        try {
            if (isPaused) return;
            // Does not check visibility or remove existing ticks; both callers cancel before
            // calling loadAdWrapper. For example, 30000 gives 60000.
            handler.postDelayed(refreshRunnable, 2 * refreshIntervalMs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void cancelRefresh() {
        try {
            // Removes every pending post of the shared runnable.
            handler.removeCallbacks(refreshRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized NativeAd getNativeAd() {
        try {
            // Returns null when the manager reports no native ads or the helper throws.
            if (AdConfigManager.getInstance().getNativeAdCount(getBannerActivity()) > 0)
                return getNativeAdHelper().loadNativeAd(this, AdConfigManager.getInstance().getNativeAdUnit(getBannerActivity()));
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return null;
    }

    /**
     * Hiện banner; tải ad mới nếu container trống hoặc đã quá chu kỳ refresh.
     */
    public void reloadBannerIfPending() {
        try {
            if (isPremiumUser()) return;
            if (isAdsHidden()) return;
            // Unlike refreshBannerIfNeeded, marks the banner visible even while requests are
            // blocked, and sets isLoading itself. isLoading is cleared only by a listener
            // callback.
            isBannerVisible = true;
            skipNextResume = true;
            isLoading = true;
            View llAds = findViewById(R.id.llAds);
            if (!isBannerRequestBlocked() && !llAds.isShown())
                llAds.setVisibility(View.VISIBLE);
            LinearLayout lnBannerAd = findViewById(R.id.llContainerAd);
            if (lnBannerAd.getChildCount() > 0
                    && (!hasLoadedOnce || System.currentTimeMillis() - lastLoadTime < refreshIntervalMs)) {
                hasLoadedOnce = true;
                scheduleNextLoad(true); // banner còn khả dụng, hẹn reload tiếp theo
            } else {
                loadNextAd(); // container rỗng hoặc cần reload → load ngay
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public NativeAdHelper getNativeAdHelper() {
        // Created on first use and reused afterwards.
        if (nativeAdHelper == null)
            nativeAdHelper = new NativeAdHelper();
        return nativeAdHelper;
    }

    public BannerAdActivity getBannerActivity() {
        // Passed to every manager lookup.
        return this;
    }
}
