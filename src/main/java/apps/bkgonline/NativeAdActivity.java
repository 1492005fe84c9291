/*
 * Keeps native ads in numbered slots, filled from ad sources parsed from a JSON config string.
 * findAdToLoad picks a source for a slot and loadAd starts the load; on failure findNextAd tries
 * another source, and on success onAdLoaded stores the ad, refreshes the visible page and calls
 * preloadFrom for the next slot. adSlots holds the newest ad per slot, loaded or not, while
 * loadedAds holds the last one that finished loading, which getAd returns. Both arrays have
 * getMaxRetryTotal() entries, and mode 1 slots follow the first getMaxRetry() ones.
 */
package apps.bkgonline;

import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class NativeAdActivity extends InterstitialAdActivity {

    /**
     * Stays null until loadAdConfig succeeds on a non-empty array; getAdConfigs2 retries the load
     * on every call while it is null.
     */
    public ArrayList<AdConfig2> adConfigs2 = null;

    /**
     * Counts loads chained by preloadFrom. It returns to 0 when the chain ends (getFullAdLimit()
     * reached, no next slot to load, or no source left) or on config reload. preloadNeighbor does
     * nothing while it is above 0.
     */
    public int pendingLoads = 0;

    /**
     * Newest ad per slot, stored before loading starts, so an entry may still be loading.
     */
    public NativeAd2[] adSlots = null;
    /**
     * Last ad per slot that finished loading.
     */
    public NativeAd2[] loadedAds = null;

    public int screenWidth = 0;
    public int screenHeight = 0;
    public float screenDensity = 0;

    public int halfWidth = 0;
    public int adWidth = 0;

    public int pendingCount = 0;

    public ArrayList<AdConfig2> getAdConfigs2() {
        if (adConfigs2 == null) loadAdConfig();
        return adConfigs2;
    }

    /**
     * Called when an ad fails: destroys it and builds a replacement for the same slot from another
     * source, or returns null when none is left.
     */
    public final NativeAd2 findNextAd(NativeAd2 ad) {
        if (ad == null) return null;
        try {
            try {
                ad.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!ConfigFileUtils.isDeviceSupported(this)) return null;
            ArrayList<AdConfig2> configList = getAdConfigs2();
            if (configList == null || configList.isEmpty()) return null;
            // configIndex goes stale once an entry has been removed (past the end, or on another
            // source), so look the source up by id, defaulting to 0.
            int index = ad.configIndex;
            if (index >= configList.size() || !ad.getConfigId().equals(configList.get(index).id)) {
                index = 0;
                for (int i = 0; i < configList.size(); i++) {
                    AdConfig2 c = configList.get(i);
                    if (ad.getConfigId().equals(c.id)) {
                        index = i;
                        break;
                    }
                }
            }
            AdConfigBase config = configList.get(index);
            // A maxRetry of -1 means unlimited. Past the limit, retryCount is pinned at maxRetry +
            // 1, and a rotate source is dropped unless it is the last one.
            if (config.maxRetry != -1) {
                // With maxRetry 2 and retryCount 2, 3 > 2 pins retryCount at 3; when a rotate
                // source is removed, index steps back so that a following increment lands on the
                // entry that moved into its place.
                if (config.retryCount + 1 > config.maxRetry) {
                    config.retryCount = config.maxRetry + 1;
                    if (config.rotate && configList.size() > 1) {
                        configList.remove(index);
                        adConfigs2 = configList;
                        index--;
                    }
                } else {
                    config.retryCount++;
                }
            }
            // previousId holds the source the chain started with, set by findAdToLoad. An ad from
            // another source continues the search after that source; an ad from the start source
            // restarts the search at 0.
            if (TextUtils.isEmpty(ad.previousId)) {
                return null;
            } else if (!ad.getConfigId().equals(ad.previousId)) {
                index++;
            } else {
                // restart from the first source
                index = 0;
            }
            if (index >= configList.size()) return null;
            AdConfig2 configToUse = configList.get(index);
            // The start source and an exhausted source are each skipped by a single step; the
            // entry reached is not checked again for either.
            if (configToUse.id.equals(ad.previousId)) {
                index++;
                if (index >= configList.size()) return null;
                configToUse = configList.get(index);
            }
            if (configToUse.isExhausted()) {
                if (configList.size() == 1) return null;
                index++;
                if (index >= configList.size()) return null;
                configToUse = configList.get(index);
            }

            // For slot 3 the key is "$3$"; a source whose keyword lacks it gives way to the first
            // later source that is neither the start source nor exhausted and has no keyword or a
            // matching one, or is kept if none qualifies.
            if (!TextUtils.isEmpty(configToUse.keyword)) {
                String key = "$" + ad.slot + "$";
                if (!configToUse.keyword.contains(key)) {
                    for (int j = index + 1; j < configList.size(); j++) {
                        AdConfig2 n = configList.get(j);
                        if (!n.id.equals(ad.previousId) && !n.isExhausted()) {
                            if (TextUtils.isEmpty(n.keyword) || n.keyword.contains(key)) {
                                index = j;
                                configToUse = n;
                                break;
                            }
                        }
                    }

                }
            }
            // The replacement keeps slot, mode and start source, records its list position for the
            // next failure, and takes over the slot in adSlots.
            NativeAd2 result = configToUse.createAd();
            if (result == null) return null;
            result.configIndex = index;
            result.setAdUnit(configToUse.getSlotId(), configToUse.getFormat());
            result.previousId = ad.previousId;
            result.slot = ad.slot;
            result.mode = ad.mode;
            getAdSlots()[ad.slot] = result;
            return result;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loads one slot next to a slot getAd just served, forward or backward, within [getMaxRetry(),
     * getMaxRetryTotal()) for mode 1 and [0, getMaxRetry()) otherwise. If the neighbour already
     * holds a loaded ad, the slot one further is loaded only when getFullAdLimit() is above 1.
     */
    public final synchronized void preloadNeighbor(int mode, int index, boolean next) {
        try {
            if (getFullAdLimit() == 0) return;
            if (pendingLoads > 0) {
                return;
            }
            int min = 0;
            int max = getMaxRetry();
            if (mode == 1) {
                min = getMaxRetry();
                max = getMaxRetryTotal();
            }
            boolean loadAlt = false;
            if (next) {
                // Forward stops at max; backward wraps, so with getMaxRetry() 5 in mode 0, index 0
                // goes back to 4.
                index = Math.max(0, index + 1);
                if (index < max) {
                    if (hasAd(index)) {
                        index = Math.max(0, index + 1);
                        loadAlt = getFullAdLimit() > 1 && index < max && !hasAd(index);
                    } else {
                        loadAlt = true;
                    }
                }
            } else {
                index--;
                if (index < min) index = max - 1;
                if (hasAd(index)) {
                    index--;
                    if (index < min) index = max - 1;
                    loadAlt = getFullAdLimit() > 1 && !hasAd(index);
                } else {
                    loadAlt = true;
                }
            }
            // Mode 4 skips the offset in getAd and does not preload neighbours again.
            if (loadAlt) getAd(4, index, true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the slot after from, chaining through onAdLoaded. With getFullAdLimit() 2,
     * preloadFrom(-1) loads slot 0 (pendingLoads 1), its success loads slot 1 (pendingLoads 2),
     * and the next success finds 2 >= 2 and resets to 0.
     */
    public synchronized void preloadFrom(int from) {
        try {
            if (getFullAdLimit() == 0) return;
            if (pendingLoads >= getFullAdLimit()) {
                pendingLoads = 0;
                return;
            }
            from++;
            if (from < getAdSlots().length && !hasAd(Math.max(0, from))) {
                from = Math.max(0, from);
                // Counted first, so a load that ends at once (fails, or comes preloaded) sees it.
                pendingLoads++;
                getAd(4, from, true);
            } else {
                // The chain ends early: past the last slot, or the next slot already has an ad.
                pendingLoads = 0;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Allocated on first use; releaseAds sets both arrays back to null so they are allocated
     * again.
     */
    public final NativeAd2[] getAdSlots() {
        if (adSlots == null) adSlots = new NativeAd2[getMaxRetryTotal()];
        return adSlots;
    }

    public final NativeAd2[] getLoadedAds() {
        if (loadedAds == null) loadedAds = new NativeAd2[getMaxRetryTotal()];
        return loadedAds;
    }

    /**
     * If the slot's newest ad is loaded it is returned, and modes below 4 preload a neighbour in
     * the direction isAlt gives. Otherwise the slot's previous loaded ad, possibly null, is
     * returned while a load runs or is started.
     */
    public synchronized NativeAd2 getAd(int mode, int index, boolean isAlt) {
        try {
            // slots of mode 1 come after the first getMaxRetry() slots
            if (mode == 1) index = index + getMaxRetry();
            NativeAd2 ad = getAdSlots()[index];
            if (ad != null) {
                if (ad.isLoaded()) {
                    if (mode < 4) {
                        preloadNeighbor(mode, index, isAlt);
                    }
                    return ad;
                }
                if (ad.isLoading()) {
                    return getLoadedAds()[index];
                }
            }
            ad = findAdToLoad(index, mode);
            if (ad != null) loadAd(ad);
            return getLoadedAds()[index];
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Picks a random slot below getMaxRetry(), which must be above 0 for Random.nextInt. If slot 3
     * is picked but empty and slot 1 is the nearest lower loaded slot, 1 is returned; with no
     * loaded slot below, 3 is kept.
     */
    public int getStartAdIndex() {
        Random random = new Random();
        int index = random.nextInt(getMaxRetry());
        if (index > 0 && !hasAd(index)) {
            for (int i = index; i >= 0; i--) {
                if (hasAd(i)) {
                    return i;
                }
            }
            return index;
        } else {
            return index;
        }
    }

    /**
     * Converts a position to an ad index when banners take a share of the positions. With skip
     * limit 2 and banner limit 3, index 10 becomes 10 - 3 = 7, then 7 - 7/4 + 2 = 8.
     * getItemsBetweenAds() must not be -1.
     */
    public int adjustIndex(int index) {
        // there is no need to adjust index for NATIVE
        if (isNativeEnabled()) return index;
        if (index < getItemsBeforeFirstAd()) return index;
        index = index - (getItemsBeforeFirstAd() + 1);
        // banner will now be deducted
        return index - (index / (getItemsBetweenAds() + 1)) + getItemsBeforeFirstAd();
    }

    public int getHalfWidth() {
        if (halfWidth <= 0) {
            halfWidth = getScreenWidth() / 2;
        }
        return halfWidth;
    }

    public int getAdWidth() {
        if (adWidth <= 0) {
            // 95% of the screen width, truncated: 1080 gives 1026.
            adWidth = (int) ((getScreenWidth() * 9.5f) / 10f);
        }
        return adWidth;
    }

    public int getScreenWidth() {
        if (screenWidth <= 0) initScreenMetrics();
        return screenWidth;
    }

    /**
     * Rebuilds the source list, leaving out entries that isFiltered rejects for disableAds and
     * isTmpDisabled().
     */
    public void loadAdConfig() {
        try {
            pendingLoads = 0;
            String jsonString = getConfigString(ConfigKey.ERC_LIST_NATIVE_AD_JS_ARR);
            // default json configuration
            if (TextUtils.isEmpty(jsonString)) {
                // Used when no config is set: one source, pa, whose max_retry of -1 the retry
                // checks treat as unlimited.
                jsonString = "[{\"id\":\"pa\",\"max_retry\":-1,\"max_time\":8}]";
            }
            JSONArray jsonArray = new JSONArray(jsonString);
            if (jsonArray.length() > 0) {
                // An empty array keeps the old list; an entry that throws while parsing stops the
                // loop, keeping the entries added before it.
                adConfigs2 = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    AdConfig2 config = new AdConfig2(object);
                    if (!config.isFiltered(disableAds, isTmpDisabled())) {
                        adConfigs2.add(config);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the source for a fresh load: the first entry that is not skip, not exhausted, has
     * retries left and has no keyword or one containing "$index$". The first out-of-retry source
     * marked fallback is kept in reserve; failing both, entry 0 is used, or entry 1 when entry 0
     * is exhausted.
     */
    public final NativeAd2 findAdToLoad(int index, int mode) {
        try {
            NativeAd2 ad2 = null;
            ArrayList<AdConfig2> adConfigs2 = getAdConfigs2();
            if (adConfigs2 != null && !adConfigs2.isEmpty()) {
                AdConfig2 configToUse = null;
                int configIndex = 0;
                AdConfig2 fallbackConfig = null; // a config kept in reserve
                int fallbackIndex = 0;
                // configIndex is raised for each passed entry so it stays equal to the chosen
                // entry's list position.
                for (AdConfig2 c : adConfigs2) {
                    if (c.skip) {
                        configIndex++;
                        continue;
                    }
                    if (c.isExhausted()) {
                        if (adConfigs2.size() == 1) {
                            return null;
                        }
                        configIndex++;
                        continue;
                    }
                    if (c.maxRetry == -1 || c.retryCount <= c.maxRetry) {
                        if (!TextUtils.isEmpty(c.keyword) && !c.keyword.contains("$" + index + "$")) {
                            configIndex++;
                            continue;
                        }
                        configToUse = c;
                        break;
                    } else {
                        if (c.fallback && fallbackConfig == null) {
                            fallbackConfig = c;
                            fallbackIndex = configIndex;
                        }
                        configIndex++;
                    }
                }
                if (configToUse == null && fallbackConfig != null) {
                    configToUse = fallbackConfig;
                    configIndex = fallbackIndex;
                }
                if (configToUse == null) {
                    configToUse = adConfigs2.get(0);
                    configIndex = 0;
                    if (configToUse.isExhausted()) {
                        if (adConfigs2.size() == 1) {
                            return null;
                        }
                        configToUse = adConfigs2.get(1);
                        configIndex = 1;
                    }
                }
                ad2 = configToUse.createAd();
                if (ad2 == null) return null;
                ad2.configIndex = configIndex;
                ad2.setAdUnit(configToUse.getSlotId(), configToUse.getFormat());
            }
            if (ad2 != null) {
                // The chosen source becomes the start source that findNextAd compares against.
                ad2.previousId = ad2.getConfigId();
                ad2.slot = index;
                ad2.mode = mode;
                getAdSlots()[index] = ad2;
                return ad2;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public final void initScreenMetrics() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        screenDensity = displayMetrics.density;
    }

    /**
     * An ad still loading does not count; slots past the end report false.
     */
    public synchronized boolean hasAd(int slot) {
        if (slot >= getAdSlots().length) return false;
        return getAdSlots()[slot] != null && getAdSlots()[slot].isLoaded();
    }

    /**
     * Failure moves on to the next source for the same slot; success goes to onAdLoaded.
     */
    public final void loadAd(NativeAd2 ad) {
        ad.load(this, new NativeAdLoadListener() {

            @Override
            public void onAdFailed(NativeAd2 ad) {
                // try the next source for the same slot
                ad = findNextAd(ad);
                if (ad != null) loadAd(ad);
                else pendingLoads = 0; // no source left, so a preload chain ends here
            }

            @Override
            public void onAdLoaded(NativeAd2 ad) {
                NativeAdActivity.this.onAdLoaded(ad);
            }

        }, new AdClickListener() {
            @Override
            public void onAdClicked(String id) {
                ++countClickNative;

                cacheAdId(id);

                Analytics.logEvent("AdNative", id + "_" + getAdUnitId());
            }
        });
    }

    /**
     * Stores the ad as the slot's loaded ad and destroys the one it replaces. Then refreshes the
     * visible page that matches currentFragment.
     */
    public void onAdLoaded(NativeAd2 ad) {
        try {
            final NativeAd2 oldAd = getLoadedAds()[ad.slot];
            if (oldAd != null) {

                oldAd.destroy();
            }
            getLoadedAds()[ad.slot] = ad;
            switch (currentFragment) {
                case 0:
                    Fragment page = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
                    if (page != null && page instanceof HomeFragment) {
                        ((HomeFragment) page).onNativeAdLoaded(ad.mode);
                    }
                    break;

                case 4:
                    page = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
                    if (page != null && page instanceof FavoriteFragment) {
                        ((FavoriteFragment) page).refresh();
                    }
                    break;

                case 7:
                    page = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
                    if (page != null && page instanceof DownloadFragment) {
                        ((DownloadFragment) page).cancelPendingScroll();
                    }
                    break;

                default:
                    break;
            }
            // A success resets the source's retryCount and marks it fallback, so findAdToLoad can
            // keep it in reserve once it later runs out of retries. If its id is gone, index 0 is
            // reached and nothing changes.
            final ArrayList<AdConfig2> configList = getAdConfigs2();
            if (configList != null && !configList.isEmpty()) {
                int index = ad.configIndex;
                if (index >= configList.size() || !ad.getConfigId().equals(configList.get(index).id)) {
                    index = 0;
                    for (int i = 0; i < configList.size(); i++) {
                        AdConfig2 c = configList.get(i);
                        if (ad.getConfigId().equals(c.id)) {
                            index = i;
                            break;
                        }
                    }
                }
                AdConfig2 config = configList.get(index);
                if (ad.getConfigId().equals(config.id)) {
                    config.retryCount = 0;
                    config.fallback = true;
                }
            }

            preloadFrom(ad.slot);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the preload chain at slot 0 unless native ads are enabled or there are no sources.
     * With an AdConfigManager status above 0, an isAdmobEnabled source also loads through
     * getNativeAdHelper.
     */
    public void requestAds() {
        try {
            if (isNativeEnabled()) return;
            ArrayList<AdConfig2> configList = getAdConfigs2();
            if (configList == null || configList.isEmpty()) return;
            if (AdConfigManager.getInstance().getStatus(getBannerActivity()) > 0) {
                boolean firstSource = true;
                for (AdConfig2 config : configList) {
                    if (config.isAdmobEnabled()) {
                        String id = AdConfigManager.getInstance().getNativeAdUnit(getBannerActivity());
                        getNativeAdHelper().load(this, id);
                        // only a ready first source skips the regular preload
                        if (firstSource) return;
                        break;
                    }
                    firstSource = false;
                    // Status 2 limits the scan to the first source.
                    if (AdConfigManager.getInstance().getStatus(getBannerActivity()) == 2) {
                        break;
                    }
                }
            }
            preloadFrom(-1);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Destroys the ads in both arrays and drops the arrays, then calls flushAdQueue.
     */
    public void releaseAds() {
        try {
            for (NativeAd2 ad : getAdSlots()) {
                if (ad != null) {
                    ad.destroy();
                }
            }
            adSlots = null;
            for (NativeAd2 ad : getLoadedAds()) {
                if (ad != null) {
                    ad.destroy();
                }
            }
            loadedAds = null;
            flushAdQueue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
