/*
 * Chooses, loads and shows interstitial ads from a list of ad sources read from remote config, and
 * counts clicks, navigations and downloads to decide when an ad is due. getAdList builds the
 * source list and an optional rotation order. selectNextInterstitial picks a source into
 * currentAd3 and showCurrentAd loads it. When that load reports back through onSuccess,
 * tryShowLoadedAd moves along listIndex to later sources. A caller waiting on a load is held in
 * pendingCallback2 under a 60 s timeout, and a running show is held in pendingShowCallback under
 * an 8 s timeout, both posted on the shared handler. Per-source retry, display and shown state
 * lives on the AdItem objects in adList.
 */
package apps.bkgonline;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import td368.apps.bkgonline.app.MyApplication;

public abstract class InterstitialAdActivity extends RewardAdActivity {

    /**
     * If neither onFailed nor onReset clears a show within 8 s, onInterstitialShowTimeout treats the ad as
     * failed.
     */
    private static final long SHOW_TIMEOUT_MS = 8000;
    /**
     * Upper bound for a load round: onAdTimeout fires this long after scheduleTimeout unless
     * clearInterstitialCallback cancels it first. tryShowLoadedAd stops switching sources 3 s
     * before this runs out.
     */
    private static final long AD_TIMEOUT_MS = 60000;
    /**
     * Click counter toward getInterstitialLimit(). It starts at 1 and resets to 1, so with a limit
     * of 3 the third click is the first that can show an ad.
     */
    public int adStep = 1;
    /**
     * Built lazily by getAdList. It stays null while the config yields an empty array or fails to
     * parse. tryShowLoadedAd can remove entries from it.
     */
    public ArrayList<AdItem> adList = null;
    /**
     * Ids from the order config that exist in adList, in config order. Null means no rotation, and
     * selectNextInterstitial then tries the first entry first.
     */
    public ArrayList<String> adOrder = null;
    /**
     * Id of the source picked by the last fresh selection; tryShowLoadedAd skips that id when
     * choosing the next fallback.
     */
    public String lastAdId2 = "";
    /**
     * The ad being loaded or held ready; every assignment of a new ad is preceded by releasing the
     * old one.
     */
    public AdManager currentAd3;
    /**
     * Position in adList from which tryShowLoadedAd looks for the next fallback; reset to 0 on
     * each fresh selection.
     */
    public int listIndex = 0;
    /**
     * Caller waiting on the current load round, answered by showCurrentAd's handler or by
     * onAdTimeout.
     */
    public EventHandler pendingCallback2 = null;
    /**
     * Time of the last fresh selection, used by tryShowLoadedAd's 57 s cutoff.
     */
    public long lastLoadTime3 = 0;
    /**
     * Position in adOrder of the source to try next; advanced after each show and wrapped to 0.
     */
    public int rotationIndex = 0;
    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onAdTimeout();
        }
    };

    /**
     * Callback of the ad being shown. It is set just before show() and cleared by onFailed,
     * onReset or the show timeout.
     */
    public AdShowCallback pendingShowCallback = null;
    public Runnable delayRunnable = new Runnable() {
        @Override
        public void run() {
            onInterstitialShowTimeout();
        }
    };

    /**
     * Called with the index of a source that has just reached its display cap. With rotation it
     * checks every source, otherwise only those after that index. When none can still display, all
     * capped sources have their counts reset, and the triggering one starts at 1 because it has
     * just been shown. Example: three sources capped at 2, the one at index 1 hits 2 and none
     * after it can display, so the counts become 0, 1, 0.
     */
    public final void updateInterstitialDisplayCounts(final int time) {
        try {
            boolean isAllFinished = true;

            if ((adOrder != null && !adOrder.isEmpty())) {
                for (AdItem item : adList) {
                    if (item.canDisplay()) {
                        isAllFinished = false;
                        break;
                    }
                }
            } else {
                for (int i = time + 1; i < adList.size(); i++) {
                    final AdItem item = adList.get(i);
                    if (item.canDisplay()) {
                        isAllFinished = false;
                        break;
                    }
                }
            }

            if (isAllFinished) {
                int index = 0;
                for (final AdItem item : adList) {
                    // Sources with maxDisplay 0 or below are uncapped and keep their counts.
                    if (item.maxDisplay > 0) {
                        if (time == index) {
                            item.displayCount = 1;
                        } else {
                            item.displayCount = 0;
                        }
                    }
                    index++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts one step without passing getInterstitialLimit(); once equal, showAdOnClick takes its
     * show path.
     */
    public void advanceAdStep() {
        if (adStep < getInterstitialLimit()) {
            adStep++;
        }
    }

    /**
     * Ends a load round's wait: the caller is dropped and its timeout cancelled, so onAdTimeout
     * cannot answer it later.
     */
    public final void clearInterstitialCallback() {
        try {
            pendingCallback2 = null;
            handler.removeCallbacks(timeoutRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends a show's wait: the show callback is dropped and the 8 s runnable cancelled, so
     * onInterstitialShowTimeout cannot fire for it.
     */
    public final void clearPendingShow() {
        try {
            pendingShowCallback = null;
            handler.removeCallbacks(delayRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The rotation order filters against the source list, so it must be loaded second. If the list
     * stays null, each call tries again.
     */
    public ArrayList<AdItem> getAdList() {
        if (adList == null) {
            loadAdList();
            loadAdOrder();
        }
        return adList;
    }

    /**
     * Parses the config array into AdItem objects and falls back to a built-in two-entry list when
     * the value is empty. Entries filtered by the disable flags are dropped. A parse error leaves
     * adList as it was.
     */
    public final void loadAdList() {
        try {
            String json = getConfigString(ConfigKey.ERC_LIST_INTERS_AD_JS_ARR);
            if (TextUtils.isEmpty(json)) {
                json = "[{\"id\":\"pa\",\"max_retry\":-1,\"max_display\":0},{\"id\":\"un\",\"max_retry\":-1,\"max_display\":0}]";
            }

            final JSONArray jsonArray = new JSONArray(json);

            // An empty array leaves adList untouched, so it remains null on first load.
            if (jsonArray.length() > 0) {
                adList = new ArrayList<AdItem>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    final AdItem adItem = new AdItem(obj);
                    if (!adItem.isFiltered(disableAds, isTmpDisabled())) {
                        adList.add(adItem);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a fresh source for a new load round into currentAd3 and returns false when nothing can
     * be created. The rotation target, or the first entry without rotation, is tried first. If it
     * is not usable within its retries, the rest are scanned. There, a non-preferred source under
     * its display cap wins at once and a preferred one is remembered. Sources past their retries
     * or cap count only if they have shown an ad before.
     */
    public final boolean selectNextInterstitial() {
        try {
            // The previous ad is released even when no replacement is found afterwards.
            if (currentAd3 != null) {
                currentAd3.release(this);
                currentAd3 = null;
            }

            ArrayList<AdItem> adItems = getAdList();
            if (adItems == null || adItems.isEmpty()) {
                return false;
            }
            String targetAdWithMinDisplays = null;

            if (adOrder != null && !adOrder.isEmpty()) {
                // Keeps the index valid for adOrder.get; with two ids, an index of 2 becomes 0.
                if (rotationIndex >= adOrder.size()) {
                    rotationIndex = 0;
                }
                targetAdWithMinDisplays = adOrder.get(rotationIndex);
            }

            AdItem nextPreferred = null;
            AdItem nextNonPreferred = null;
            int nextIndex = 0;
            boolean isExhausted = true;

            // Only the first candidate (the rotation target, or else the first item) is checked here
            int index = 0;
            for (AdItem ad : adItems) {
                if (!TextUtils.isEmpty(targetAdWithMinDisplays) && !ad.id.equals(targetAdWithMinDisplays)) {
                    index++;
                    continue;
                }
                // A disabled candidate, or a rotation target missing from the list, leaves
                // isExhausted true so the wider scan runs. A candidate past its retries that has
                // shown before is kept as a fallback but still lets the scan look for a better
                // one.
                if (!ad.disabled) {
                    if (ad.isExhausted()) {
                        // A single exhausted source leaves nothing to fall back to.
                        if (adItems.size() == 1) return false;
                    } else if (ad.maxRetry == -1 || ad.retryCount <= ad.maxRetry) {
                        nextNonPreferred = ad;
                        nextIndex = index;
                        isExhausted = false;
                    } else if (ad.adShown) {
                        nextNonPreferred = ad;
                        nextIndex = index;
                    }
                }
                break;
            }

            // The scan skips the rotation target already tried; with no target it revisits every
            // entry, the first included.
            if (isExhausted) {
                index = 0;
                for (AdItem ad : adItems) {
                    if ((TextUtils.isEmpty(targetAdWithMinDisplays) || !ad.id.equals(targetAdWithMinDisplays)) && !ad.disabled) {
                        if (ad.isExhausted()) {
                            if (adItems.size() == 1) return false;
                        } else if (ad.maxRetry != -1 && ad.retryCount > ad.maxRetry) {
                            if (ad.adShown) {
                                if (ad.isPreferred) {
                                    if (nextPreferred == null) {
                                        nextIndex = index;
                                        nextPreferred = ad;
                                    }
                                } else if (nextNonPreferred == null) {
                                    nextIndex = index;
                                    nextNonPreferred = ad;
                                }
                            }
                        } else if (ad.maxDisplay <= 0 || ad.displayCount < ad.maxDisplay) {
                            if (!ad.isPreferred) {
                                nextNonPreferred = ad;
                                nextIndex = index;
                                // A non-preferred source ends the scan, so it beats any preferred
                                // one seen earlier.
                                break;
                            } else if (nextPreferred == null) {
                                nextIndex = index;
                                nextPreferred = ad;
                            }
                        } else if (ad.adShown) {
                            if (ad.isPreferred) {
                                if (nextPreferred == null) {
                                    nextIndex = index;
                                    nextPreferred = ad;
                                }
                            } else if (nextNonPreferred == null) {
                                nextIndex = index;
                                nextNonPreferred = ad;
                            }
                        }
                    }
                    index++;
                }
            }

            AdItem bestAd;
            // Non-preferred beats preferred. With neither, the first entry is used, or the second
            // when the first is exhausted, and a disabled first entry ends the selection.
            if (nextNonPreferred != null) {
                bestAd = nextNonPreferred;
            } else if (nextPreferred != null) {
                bestAd = nextPreferred;
            } else {
                bestAd = adItems.get(0);
                if (bestAd.disabled) return false;
                if (bestAd.isExhausted()) {
                    if (adItems.size() == 1) return false;
                    nextIndex = 1;
                    bestAd = adItems.get(1);
                } else {
                    nextIndex = 0;
                }
            }

            currentAd3 = bestAd.createAd();
            // createAd may return null, which ends the round with false.
            if (currentAd3 == null) return false;

            this.currentAd3.index = nextIndex;
            // A fresh selection restarts the fallback walk in tryShowLoadedAd from the top of the
            // list.
            this.listIndex = 0;
            lastAdId2 = currentAd3.getAdId();
            lastLoadTime3 = System.currentTimeMillis();

            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds adOrder from a '$'-separated config value, keeping only ids found in adList, in
     * config order, with a repeated id kept each time. If no id matches, or on any error, adOrder
     * is null. Example: 'b$x$a' with sources a and b gives [b, a].
     */
    public final void loadAdOrder() {
        try {
            String order = getConfigString(ConfigKey.ERC_ORDER_INTERS_AD);

            if (adList == null || adList.isEmpty() || TextUtils.isEmpty(order)) {
                adOrder = null;
                return;
            }

            // The dollar sign is escaped because split takes a regex, where a bare $ matches end
            // of input.
            final String[] split = order.split("\\$");
            ArrayList<String> tempOrder = null;

            for (String s : split) {
                for (AdItem item : adList) {
                    if (s.equals(item.id)) {
                        if (tempOrder == null) {
                            tempOrder = new ArrayList<>();
                        }
                        tempOrder.add(s);
                        break;
                    }
                }
            }

            adOrder = tempOrder;
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
        adOrder = null;
    }

    /**
     * Loads currentAd3, which must not be null. On onSuccess, tryShowLoadedAd moves to the next
     * source, and this method runs again for it. The chain ends when tryShowLoadedAd returns
     * false, and any waiting caller then gets onSuccess. On onFailure, the waiting caller gets
     * onFailure.
     */
    public final void showCurrentAd() {
        currentAd3.load(this, new EventHandler() {
            @Override
            public void onSuccess(AdManager param) {
                // A waiting caller enables the 57 s cutoff, so the chain stops before the 60 s
                // timeout answers that caller.
                if (tryShowLoadedAd(pendingCallback2 != null)) {
                    showCurrentAd();
                } else {
                    if (pendingCallback2 != null) {
                        pendingCallback2.onSuccess(null);
                        clearInterstitialCallback();
                    }
                }
            }

            @Override
            public void onFailure(AdManager param) {
                if (pendingCallback2 != null) {
                    pendingCallback2.onFailure(null);
                    clearInterstitialCallback();
                }
            }
        });
    }

    /**
     * Runs 60 s after scheduleTimeout when nothing cleared it. The ad in flight is dropped, and
     * the waiting caller gets onSuccess, the same answer as a chain that ran out of sources.
     */
    public final void onAdTimeout() {
        try {
            if (currentAd3 != null) {
                currentAd3.release(this);
                currentAd3 = null;
            }
            if (pendingCallback2 != null) {
                pendingCallback2.onSuccess(null);
                pendingCallback2 = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when a show has not reported onFailed or onReset within 8 s. If the ad still reports
     * isAvailable, its source is disabled and the timeout logged. The ad is then released, the
     * show caller gets onFailed, and the click cycle restarts.
     */
    public final void onInterstitialShowTimeout() {
        try {
            if (currentAd3 != null) {
                try {
                    if (currentAd3.isAvailable()) {
                        ArrayList<AdItem> adItems = getAdList();
                        if (adItems != null && !adItems.isEmpty()) {
                            // The stored index can point past the end after tryShowLoadedAd
                            // removed entries, so the source is then looked up by id, defaulting
                            // to 0. For example, index 2 in a list shrunk to 2 entries is searched
                            // by id. The id check below keeps a shifted index from acting on the
                            // wrong source.
                            int index = currentAd3.index;
                            if (index >= adItems.size()) {
                                index = 0;
                                for (int i = 0; i < adItems.size(); i++) {
                                    if (currentAd3.getAdId().equals(adItems.get(i).id)) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            AdItem item = adItems.get(index);
                            if (currentAd3.getAdId().equals(item.id)) {
                                item.disabled = true;
                                Analytics.logEvent("AdInters", item.id + "_Timeout_v3_" + getAdUnitId());
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                currentAd3.release(this);
                currentAd3 = null;
            }

            if (pendingShowCallback != null) {
                pendingShowCallback.onFailed();
                pendingShowCallback = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These run after the try, even when the steps above threw.
        dismissLoadingDialog();
        resetAdStep();
    }

    /**
     * Starts a new selection and load only when no ad is ready or loading, so repeated calls do
     * not restart an ad in progress.
     */
    public void loadAdIfIdle() {
        try {
            if (currentAd3 != null && (currentAd3.isReady() || currentAd3.isLoading)) {
                return;
            }
            loadAndShowAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Preloads only when the next click will reach the show path, with adStep at the limit, and no
     * premium status, skip credit, reward mode or unsupported device would prevent the show.
     */
    public void tryPreloadAd() {
        try {
            if (isPremiumUser() || getInterstitialLimit() <= 0 || countSkipAd > 0 || isRewardEnabled()) return;
            if (!MyApplication.isDeviceSupported()) return;

            if (adStep >= getInterstitialLimit()) {
                loadAdIfIdle();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes the caller at once when premium status, a skip credit, reward mode, a blocked slot
     * or an unsupported device rules the ad out. Otherwise it hands the wait to showAdWithCallback
     * with the loading dialog and finishes on either outcome.
     */
    public final void showAdOrFinish(DownloadCallback callback) {
        try {
            if (isPremiumUser() || countSkipAd > 0 || isRewardEnabled()) {
                if (callback != null) callback.onFinished();
                return;
            }

            if (isSlotBlocked(countShowFullAd)) {
                if (callback != null) callback.onFinished();
                // With a blocked slot, an ad is preloaded one count before each cycle of
                // getNativeLimit() wraps: with a limit of 3, counts 2, 5 and 8 trigger
                // loadAdIfIdle.
                if (countShowFullAd % getNativeLimit() == getNativeLimit() - 1) {
                    loadAdIfIdle();
                }
                return;
            }

            if (!MyApplication.isDeviceSupported()) {
                if (callback != null) callback.onFinished();
                return;
            }

            showAdWithCallback(new EventHandler() {
                @Override
                public void onSuccess(AdManager param) {
                    if (callback != null) callback.onFinished();
                    dismissLoadingDialog();
                }

                @Override
                public void onFailure(AdManager param) {
                    if (callback != null) callback.onFinished();
                    dismissLoadingDialog();
                }
            }, true);

        } catch (Throwable e) {
            e.printStackTrace();
            if (callback != null) callback.onFinished();
            dismissLoadingDialog();
        }
    }

    /**
     * Same flow for downloads, keyed on countShowAdDl and getRewardLimit() and gated on
     * isInterstitialEnabled(), without the loading dialog or the device check.
     */
    public void showDownloadAdOrFinish(DownloadCallback callback) {
        try {
            if (isPremiumUser() || countSkipAd > 0 || isInterstitialEnabled()) {
                if (callback != null) callback.onFinished();
                return;
            }

            if (isSlotEnabled(countShowAdDl)) {
                if (callback != null) callback.onFinished();
                // With a limit of 4, counts 3, 7 and 11 trigger the preload.
                if (countShowAdDl % getRewardLimit() == getRewardLimit() - 1) {
                    loadAdIfIdle();
                }
                return;
            }

            showAdWithCallback(new EventHandler() {
                @Override
                public void onSuccess(AdManager param) {
                    if (callback != null) callback.onFinished();
                }

                @Override
                public void onFailure(AdManager param) {
                    if (callback != null) callback.onFinished();
                }
            }, false);

        } catch (Throwable e) {
            e.printStackTrace();
            if (callback != null) callback.onFinished();
        }
    }

    /**
     * Gives onFailure at once when an ad is already ready. Otherwise the callback is parked in
     * pendingCallback2 under the 60 s timeout while the current load continues or a new one
     * starts. It gets onSuccess when nothing can be selected or an error occurs. The flag only
     * controls the loading dialog; the timeout is scheduled either way.
     */
    public void showAdWithCallback(EventHandler callback, boolean addTimeout) {
        try {
            if (currentAd3 != null) {
                if (currentAd3.isReady()) {
                    if (callback != null) callback.onFailure(null);
                    return;
                }

                if (currentAd3.isLoading) {
                    if (addTimeout) showLoadingDialog(R.string.msg_loading_ad);

                    // Joins the load in progress, replacing any caller already waiting.
                    pendingCallback2 = callback;
                    scheduleTimeout();
                    return;
                }
            }

            if (selectNextInterstitial()) {
                if (addTimeout) showLoadingDialog(R.string.msg_loading_ad);

                pendingCallback2 = callback;
                scheduleTimeout();
                showCurrentAd();
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (callback != null) callback.onSuccess(null);
    }

    /**
     * Removing before posting keeps at most one timeout queued and restarts the 60 s window.
     */
    public final void scheduleTimeout() {
        try {
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, AD_TIMEOUT_MS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as scheduleTimeout, for the 8 s show window.
     */
    public final void scheduleShowTimeout() {
        try {
            handler.removeCallbacks(delayRunnable);
            handler.postDelayed(delayRunnable, SHOW_TIMEOUT_MS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts a retry against the source that just reported back, then picks the next fallback from
     * listIndex into currentAd3. Returns false when the chain should end. With a waiting caller,
     * the chain ends once 57 s have passed since the selection, 3 s before the 60 s timeout.
     */
    public final boolean tryShowLoadedAd(boolean checkTime) {
        try {
            if (currentAd3 == null) return false;

            if (checkTime && (System.currentTimeMillis() - lastLoadTime3 > (AD_TIMEOUT_MS - 3000))) return false;

            try {
                // Released before the remaining checks, so a later false result leaves currentAd3
                // pointing at a released ad.
                currentAd3.release(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!ConfigFileUtils.isDeviceSupported(this)) return false;

            ArrayList<AdItem> adItems = getAdList();
            if (adItems == null || adItems.isEmpty()) return false;

            int adIndex = currentAd3.index;
            if (adIndex >= adItems.size()) {
                adIndex = 0;
                for (int i = 0; i < adItems.size(); i++) {
                    if (currentAd3.getAdId().equals(adItems.get(i).id)) {
                        adIndex = i;
                        break;
                    }
                }
            }

            AdItem failedItem = adItems.get(adIndex);
            // maxRetry -1 means unlimited. Past the limit, retryCount is pinned at maxRetry + 1,
            // which selectNextInterstitial treats as over the limit; maxRetry 2 with retryCount 2
            // becomes 3. A rotating source is then removed when others remain, and listIndex steps
            // back by one when above 0.
            if (failedItem.maxRetry != -1) {
                if (failedItem.retryCount + 1 > failedItem.maxRetry) {
                    failedItem.retryCount = failedItem.maxRetry + 1;
                    if (failedItem.rotate && adItems.size() > 1) {
                        adItems.remove(adIndex);
                        adList = adItems;
                        if (listIndex > 0) listIndex--;
                    }
                } else {
                    failedItem.retryCount++;
                }
            }

            // The walk skips at most one entry for each reason, in order: the selected id (or any
            // entry when lastAdId2 is empty), a disabled source, an exhausted one. With [A, B, C]
            // and A selected, A reports back and B is created with listIndex 2. Then C is created,
            // and after C index 3 is past the end.
            int nextIndex = listIndex;
            if (nextIndex >= adItems.size()) return false;
            AdItem nextItem = adItems.get(nextIndex);

            if (TextUtils.isEmpty(lastAdId2) || nextItem.id.equals(lastAdId2)) {
                nextIndex++;
                if (nextIndex >= adItems.size()) return false;
                nextItem = adItems.get(nextIndex);
            }

            if (nextItem.disabled) {
                nextIndex++;
                if (nextIndex >= adItems.size()) return false;
                nextItem = adItems.get(nextIndex);
            }

            if (nextItem.isExhausted()) {
                if (adItems.size() == 1) return false;
                nextIndex++;
                if (nextIndex >= adItems.size()) return false;
                nextItem = adItems.get(nextIndex);
            }

            AdManager newAd = nextItem.createAd();
            if (newAd == null) return false;

            newAd.index = nextIndex;
            this.currentAd3 = newAd;
            this.listIndex = nextIndex + 1;
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Selects a fresh source and starts loading it with no caller waiting; used to preload and to
     * reload after a dismissal.
     */
    public final void loadAndShowAd() {
        try {
            if (selectNextInterstitial()) showCurrentAd();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the click cycle after an ad is reset, skipped or cannot be shown.
     */
    public void resetAdStep() {
        adStep = 1;
    }

    /**
     * Click-driven show. The first limit-1 clicks only advance adStep. A skip credit is consumed
     * instead of an ad and saved, and the step cycle restarts as after an ad. Otherwise the ready
     * ad is shown.
     */
    public void showAdOnClick(final DownloadCallback callback) {
        try {
            // callback is used without a null check on these early paths, so callers must pass
            // one.
            if (isPremiumUser() || getInterstitialLimit() <= 0) {
                callback.onFinished();
                return;
            }

            if (adStep < getInterstitialLimit()) {
                adStep++;
                callback.onFinished();
                return;
            }

            if (countSkipAd > 0) {
                countSkipAd--;
                resetAdStep();
                showToast(getString(R.string.msg_skipped_ad));
                putIntPref("count_skip_ad", countSkipAd);
                callback.onFinished();
                return;
            }

            if (isRewardEnabled() || !MyApplication.isDeviceSupported()) {
                callback.onFinished();
                return;
            }

            // Only onReset restarts the click cycle. onDismissed and onFailed only finish the
            // caller. Clicks are counted and logged with a prefix that marks this path.
            showAdInternal(new AdShowCallback() {
                @Override
                public void onDismissed() {
                    if (callback != null) callback.onFinished();
                }

                @Override
                public void onFailed() {
                    if (callback != null) callback.onFinished();
                }

                @Override
                public void onClicked(String name) {
                    countClickInterstitial++;
                    Analytics.logEvent("AdInters", "BFRcm_" + name + "_" + getAdUnitId());
                }

                @Override
                public void onReset() {
                    resetAdStep();
                }
            });

        } catch (Throwable e) {
            e.printStackTrace();
            if (callback != null) callback.onFinished();
        }
    }

    /**
     * Navigation-driven show with no caller to finish. countShowFullAd counts each navigation that
     * is blocked, skipped or followed by an ad reset. That count feeds isSlotBlocked and the
     * preload timing in showAdOrFinish.
     */
    public void onNavigateAd() {
        try {
            if (isPremiumUser()) return;
            if (isSlotBlocked(countShowFullAd)) {
                countShowFullAd++;
                return;
            }
            if (countSkipAd > 0) {
                countSkipAd--;
                countShowFullAd++;

                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
                // On the home screen the skip is shown by refreshing its settings instead of a
                // toast.
                if (currentFragment != null && currentFragment instanceof HomeFragment) {
                    ((HomeFragment) currentFragment).refreshSettings();
                } else {
                    showToast(getString(R.string.msg_skipped_ad));
                }

                // Persists the reduced credit count under the same key showAdOnClick uses.
                putIntPref("count_skip_ad", countSkipAd);
                return;
            }
            if (isRewardEnabled() || !MyApplication.isDeviceSupported()) return;

            showAdInternal(new AdShowCallback() {
                @Override
                public void onClicked(String name) {
                    countClickInterstitial++;
                    Analytics.logEvent("AdInters", name + "_" + getAdUnitId());
                }

                @Override
                public void onReset() {
                    countShowFullAd++;
                    resetAdStep();
                }
            });

        } catch (Throwable e) {
            e.printStackTrace();
            dismissLoadingDialog();
        }
    }

    /**
     * Download-driven counterpart of onNavigateAd, counting in countShowAdDl and gated on
     * isSlotEnabled and isInterstitialEnabled; its early exits also dismiss the loading dialog.
     */
    public void onDownloadAd() {
        try {
            if (isPremiumUser()) {
                dismissLoadingDialog();
                return;
            }
            if (isSlotEnabled(countShowAdDl)) {
                countShowAdDl++;
                dismissLoadingDialog();
                return;
            }
            if (countSkipAd > 0) {
                countSkipAd--;
                countShowAdDl++;
                dismissLoadingDialog();

                Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
                if (currentFragment != null && currentFragment instanceof HomeFragment) {
                    ((HomeFragment) currentFragment).refreshSettings();
                } else {
                    showToast(getString(R.string.msg_skipped_ad));
                }

                putIntPref("count_skip_ad", countSkipAd);
                return;
            }
            if (isInterstitialEnabled() || !MyApplication.isDeviceSupported()) {
                dismissLoadingDialog();
                return;
            }

            showAdInternal(new AdShowCallback() {
                @Override
                public void onClicked(String name) {
                    countClickInterstitial++;
                    Analytics.logEvent("AdInters", "DL_" + name + "_" + getAdUnitId());
                }

                @Override
                public void onReset() {
                    countShowAdDl++;
                    resetAdStep();
                }
            });

        } catch (Throwable e) {
            e.printStackTrace();
            dismissLoadingDialog();
        }
    }

    /**
     * Shows currentAd3 only when it is ready, after showLoadingThenRun. Otherwise the dialog is
     * dismissed, the click cycle restarts and the caller gets onFailed. Once show() returns, the
     * source's retries reset, it is marked as shown, its display count rises, and the rotation
     * moves to the next id.
     */
    public void showAdInternal(final AdShowCallback callback) {
        try {
            if (currentAd3 != null && currentAd3.isReady()) {
                showLoadingThenRun(new DownloadCallback() {
                    @Override
                    public void onFinished() {
                        try {
                            pendingShowCallback = callback;
                            // The timeout starts before show(), so a show that never reports back
                            // is ended by onInterstitialShowTimeout.
                            scheduleShowTimeout();
                            currentAd3.show(new AdShowCallback() {
                                @Override
                                public void onDismissed() {
                                    if (callback != null) callback.onDismissed();
                                    // A dismissal starts loading the next ad so one can be ready
                                    // for the next trigger.
                                    loadAndShowAd();
                                }

                                @Override
                                public void onFailed() {
                                    clearPendingShow();
                                    if (callback != null) callback.onFailed();
                                    dismissLoadingDialog();
                                    // Disable the ad that failed to show so it is skipped next time
                                    try {
                                        // Uses the same index-then-id lookup as
                                        // onInterstitialShowTimeout to find the source to disable.
                                        if (currentAd3 != null && currentAd3.isAvailable()) {
                                            ArrayList<AdItem> adItems = getAdList();
                                            if (adItems != null && !adItems.isEmpty()) {
                                                int index = currentAd3.index;
                                                if (index >= adItems.size()) {
                                                    index = 0;
                                                    for (int i = 0; i < adItems.size(); i++) {
                                                        if (currentAd3.getAdId().equals(adItems.get(i).id)) {
                                                            index = i;
                                                            break;
                                                        }
                                                    }
                                                }
                                                AdItem item = adItems.get(index);
                                                if (currentAd3.getAdId().equals(item.id)) {
                                                    item.disabled = true;
                                                    currentAd3.release(getBannerActivity());
                                                    currentAd3 = null;
                                                    Analytics.logEvent("AdInters", item.id + "_EShow_v3_" + getAdUnitId());
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onClicked(String name) {
                                    if (callback != null) callback.onClicked(name);
                                    cacheAdId(name);
                                }

                                @Override
                                public void onReset() {
                                    clearPendingShow();
                                    if (callback != null) callback.onReset();
                                    dismissLoadingDialog();
                                }
                            }, getBannerActivity());

                            // This bookkeeping runs right after show() is called, not when the ad
                            // is dismissed.
                            ArrayList<AdItem> adItems = getAdList();
                            if (adItems == null || adItems.isEmpty()) return;

                            int adIndex = currentAd3.index;
                            if (adIndex >= adItems.size()) {
                                adIndex = 0;
                                for (int i = 0; i < adItems.size(); i++) {
                                    if (currentAd3.getAdId().equals(adItems.get(i).id)) {
                                        adIndex = i;
                                        break;
                                    }
                                }
                            }

                            AdItem item = adItems.get(adIndex);
                            if (currentAd3.getAdId().equals(item.id)) {
                                item.retryCount = 0;
                                item.adShown = true;

                                // A capped source reaching its cap triggers the rebalance:
                                // maxDisplay 2 with displayCount 1 becomes 2 and calls
                                // updateInterstitialDisplayCounts with this index.
                                if (item.maxDisplay > 0) {
                                    item.displayCount++;
                                    if (item.displayCount >= item.maxDisplay) {
                                        updateInterstitialDisplayCounts(adIndex);
                                    }
                                }

                                // Rotation advances only when the shown ad matched its source
                                // entry, so a failed lookup keeps the same target.
                                if (adOrder != null && !adOrder.isEmpty()) {
                                    rotationIndex++;
                                    if (rotationIndex >= adOrder.size()) {
                                        rotationIndex = 0;
                                    }
                                }
                            }

                        } catch (Throwable e) {
                            e.printStackTrace();
                            dismissLoadingDialog();
                            // An error during the show reports failure, so the caller still gets
                            // an answer.
                            if (callback != null) callback.onFailed();
                        }
                    }
                });
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Reached when no ad is ready or an error occurred before a show was started.
        dismissLoadingDialog();
        resetAdStep();
        if (callback != null) callback.onFailed();
    }

    /**
     * Delegates to showAdOrFinish inside an extra try block.
     */
    public void showAdSafely(DownloadCallback callback) {
        try {
            showAdOrFinish(callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
