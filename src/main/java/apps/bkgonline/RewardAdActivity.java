/*
 * Manages rewarded ads for an activity. Ad entries are parsed lazily from a config JSON array,
 * optionally put in turn by a '$'-separated id list, and each entry tracks retries, displays,
 * failure and exhaustion. selectNextAd picks an entry and creates its AdController, and loadAd
 * loads it. On a failed load, showAdIfReady walks forward to a fallback entry and loading repeats.
 * loadRewardedAd and showRewardedAd wrap this with a loading dialog, a 60 s load timeout and an 8
 * s show timeout, all sharing currentAd2, nextIndex, lastAdId and orderIndex.
 */
package apps.bkgonline;

import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import td368.apps.bkgonline.app.MyApplication;

public abstract class RewardAdActivity extends BannerAdActivity {
	/**
	 * Request throttle: acquireRequestSlot clears it, and resetThrottleTask sets it back after 200
	 * ms; onResume also sets it.
	 */
	public boolean canRequest = true;
	public Handler throttleHandler = new Handler();
	public Runnable resetThrottleTask = this::onRefreshTick;

	/**
	 * Filled lazily by getAdConfigs. It stays null when the parsed array is empty, so the next
	 * call parses again.
	 */
	public ArrayList<AdConfig> adConfigs = null;
	/**
	 * Ad ids in turn order, keeping only ids that match a parsed entry; null when no order is
	 * configured or nothing matched.
	 */
	public ArrayList<String> orderList = null;
	/**
	 * Id of the controller made by selectNextAd; showAdIfReady steps past the entry at nextIndex
	 * when it has this id, so a fallback does not repeat it.
	 */
	public String lastAdId = "";
	/**
	 * Position where showAdIfReady starts its search; selectNextAd resets it to 0, and each
	 * fallback sets it just past the entry chosen.
	 */
	public int nextIndex = 0;
	/**
	 * Time of the last selectNextAd; a load with a waiting caller stops taking fallbacks 57 s
	 * after it.
	 */
	public long lastLoadTime2 = 0;
	/**
	 * Index into orderList of the id whose turn it is; advanced, wrapping to 0, after each show.
	 */
	public int orderIndex = 0;
	public AdController currentAd2;
	/**
	 * Caller of loadRewardedAd waiting for the load result; cleared together with the load
	 * timeout.
	 */
	public AdLoadCallback pendingCallback = null;
	public RewardAdShowCallback showCallback = null;
	/**
	 * Set by cancelShowTimeout once the show has started, opened or closed, which makes a late
	 * onShowTimeout return at once.
	 */
	public boolean showTimedOut = false;
	/**
	 * Marks a reward that arrived while paused, for onResume to deliver.
	 */
	public boolean pendingShowOnResume = false;
	public LoadingDialog loadingDialog;

	private void onRefreshTick() {
		canRequest = true;
	}

	/**
	 * Called when a capped entry reaches maxDisplay. If no other entry can still display, every
	 * capped count restarts at 0 and the shown entry's at 1. Example with no order list, pa and un
	 * both maxDisplay 1: showing pa at index 0 leaves the counts alone while un can display.
	 * Showing un at index 1, the last index, resets pa to 0 and un to 1, so pa is eligible again.
	 */
	public final void updateDisplayCounts(int displayIndex) {
		try {
			boolean hasOrderList = orderList != null && !orderList.isEmpty();
			// Reset the counts when no later ad can still be displayed
			boolean isLast = true;
			// With an order list every entry is checked, the shown one included; without it only
			// entries after displayIndex count, and the last index is always last.
			if (hasOrderList) {
				for (AdConfig config : adConfigs) {
					if (config.canDisplay()) {
						isLast = false;
						break;
					}
				}
			} else if (displayIndex != adConfigs.size() - 1) {
				for (int i = displayIndex + 1; i < adConfigs.size(); i++) {
					if (adConfigs.get(i).canDisplay()) {
						isLast = false;
						break;
					}
				}
			}
			
			if (isLast) {
				for (int i = 0; i < adConfigs.size(); i++) {
					AdConfig config = adConfigs.get(i);
					if (config.maxDisplay > 0) {
						if (displayIndex == i) {
							config.displayCount = 1;
						} else {
							config.displayCount = 0;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Picks a fallback after the current controller failed to load, returning true with currentAd2
	 * replaced by a new, unloaded controller. It first charges a retry to the failed entry, then
	 * starts at nextIndex. Example with pa, un and no retry limits: selectNextAd chose pa with
	 * nextIndex 0. When pa fails, position 0 holds lastAdId, so un at 1 is taken and nextIndex
	 * becomes 2. When un fails, 2 is past the end and false is returned.
	 */
	public final boolean showAdIfReady(boolean isFallbackError) {
		try {
			if (currentAd2 == null) {
				return false;
			}

			// Only a load with a waiting caller is limited: after 57 s no fallback is tried, and
			// returning false makes loadAd answer onAdFailed(null) at once.
			if (isFallbackError) {
				long elapsed = System.currentTimeMillis() - lastLoadTime2;
				if (elapsed > 57000L) {
					return false;
				}
			}

			try {
				currentAd2.release(this);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (!ConfigFileUtils.isDeviceSupported(this)) {
				return false;
			}
			ArrayList<AdConfig> configs = getAdConfigs();
			if (configs == null || configs.isEmpty()) {
				return false;
			}

			// configIndex can exceed the list after rotation removes entries; the entry is then
			// found by id, taking the last match and defaulting to 0.
			int index = currentAd2.configIndex;
			if (index >= configs.size()) {
				index = 0;
				for (int i = 0; i < configs.size(); i++) {
					AdConfig config = configs.get(i);
					if (currentAd2.getId().equals(config.id)) {
						index = i;
					}
				}
			}
			AdConfig config = configs.get(index);

			// maxRetry -1 means unlimited. Otherwise each failure counts one, and past the limit
			// retryCount is pinned at maxRetry + 1, which selectNextAd treats as out of retries.
			// Example with maxRetry 2: failures take retryCount 0 to 1 to 2, and the third sets 3;
			// with rotate that entry is also removed unless it is alone.
			if (config.maxRetry != -1) {
				if (config.retryCount + 1 > config.maxRetry) {
					config.retryCount = config.maxRetry + 1;
					if (config.rotate) {
						if (configs.size() > 1) {
							configs.remove(index);
							adConfigs = configs;
							// Shift nextIndex back to point to the same next item after removal
							if (nextIndex > 0) {
								nextIndex--;
							}
						}
					}
				} else {
					config.retryCount++;
				}
			}
			
			// A nextIndex past the end ends the fallback chain.
			int pos = nextIndex;
			if (pos >= configs.size()) {
				return false;
			}
			
			AdConfig item = configs.get(pos);
			
			// Each of the three checks below steps at most one position, and the entry stepped to
			// is not rechecked by the earlier tests.
			if (!TextUtils.isEmpty(lastAdId) && !item.id.equals(lastAdId)) {
				// OK, this is not a repeated ad. Just use.
			} else {
				// Need to find new ad.
				pos++;
				if (pos >= configs.size()) {
					return false;
				}
				item = configs.get(pos);
			}
			
			if (!item.failed) {
				// OK, this ad has not failed, just use.
			} else {
				// Need to find new ad.
				pos++;
				if (pos >= configs.size()) {
					return false;
				}
				item = configs.get(pos);
			}
			
			if (!item.isExhausted()) {
				// OK, this ad is not blocked, just use.
			} else {
				// skip the blocked ad
				if (configs.size() == 1) {
					return false;
				}
				
				pos++;
				if (pos >= configs.size()) {
					return false;
				}
				item = configs.get(pos);
			}
			
			AdController c = item.createController();
			if (c == null) {
				return false;
			}
			
			// Recording the position lets later lookups skip the id search; nextIndex continues
			// just past it.
			c.configIndex = pos;
			this.currentAd2 = c;
			
			// pre-set next index
			nextIndex = pos + 1;
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	public Runnable loadTimeoutTask = this::onLoadTimeout;
	/**
	 * Both timeout tasks share this handler, and each start method removes its task before
	 * posting, so at most one of each is pending.
	 */
	public Handler timeoutHandler = new Handler();

	/**
	 * Called once the waiting load is answered; removing loadTimeoutTask keeps onLoadTimeout from
	 * releasing the ad later.
	 */
	public final void clearPendingCallback() {
		try {
			pendingCallback = null;
			timeoutHandler.removeCallbacks(loadTimeoutTask);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Runnable showTimeoutTask = this::onShowTimeout;

	/**
	 * The flag makes onShowTimeout return at once even if it still runs.
	 */
	public final void cancelShowTimeout() {
		try {
			showTimedOut = true;
			timeoutHandler.removeCallbacks(showTimeoutTask);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows currentAd2 if it is loaded, otherwise answers onAdResult(false) at once. The show
	 * timeout starts before show is called, and the entry's counters are updated right after show
	 * returns, not when the ad opens.
	 */
	public void showRewardedAd(RewardAdShowCallback cb) {
		try {
			if (currentAd2 != null && currentAd2.isLoaded()) {
				showCallback = cb;
				showTimedOut = false;
				pendingShowOnResume = false;
				startShowTimeout();
				currentAd2.show(new AdInteractionCallback() {
					@Override
					public void onAdClicked(String adId) {
						countClickReward++;
						cacheAdId(adId);
						Analytics.logEvent("AdActions", "ClickR_" + adId);
					}

					@Override
					public void onAdStarted() {
						// Once playback starts, the show timeout no longer applies and the next ad
						// begins loading. The playing ad is dropped first, so selecting the next
						// one does not release it while it plays.
						cancelShowTimeout();
						currentAd2 = null;
						tryLoadNext();
					}

					@Override
					public void onAdOpened() {
						// showCallback is kept after onAdResult(true) so the later reward can
						// still reach it.
						cancelShowTimeout();
						dismissLoadingDialog();
						if (showCallback != null) {
							showCallback.onAdResult(true);
						}
					}

					@Override
					public void onAdClosed() {
						cancelShowTimeout();
						// onAdResult(false) is sent only while the callback is still set, so it
						// does not follow a reward that already cleared it.
						if (showCallback != null) {
							showCallback.onAdResult(false);
							showCallback = null;
						}
						dismissLoadingDialog();

						try {
							// currentAd2 is null here once onAdStarted has run, so only a show
							// that failed before starting marks its entry failed.
							if (currentAd2 != null && currentAd2.isShowFailed()) {
								ArrayList<AdConfig> configs = getAdConfigs();
								if (configs != null && !configs.isEmpty()) {
									int index = currentAd2.configIndex;
									if (index >= configs.size()) {
										index = 0;
										for (int i = 0; i < configs.size(); i++) {
											AdConfig config = configs.get(i);
											if (currentAd2.getId().equals(config.id)) {
												index = i;
												break;
											}
										}
									}
									AdConfig config = configs.get(index);
									// The id check keeps a mismatched index from marking a
									// different entry.
									if (currentAd2.getId().equals(config.id)) {
										config.failed = true;
										currentAd2.release(getBannerActivity());
										currentAd2 = null;

										Analytics.logEvent("AdActions", config.id + "_EShow_v3_" + getAdUnitId());
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onAdRewarded() {
						try {
							// While paused the reward is deferred to onResume, and showCallback is
							// kept for it.
							if (isPaused) {
								pendingShowOnResume = true;
							} else if (showCallback != null) {
								showCallback.onRewarded();
								showCallback = null;
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}, this);
				
				// Update current ads states
				ArrayList<AdConfig> configs = getAdConfigs();
				if (configs != null && !configs.isEmpty()) {
					int i = currentAd2.configIndex;
					if (i >= configs.size()) {
						i = 0;
						for (int ii = 0; ii < configs.size(); ii++) {
							AdConfig config = configs.get(ii);
							if (currentAd2.getId().equals(config.id)) {
								i = ii;
								break;
							}
						}
					}
					AdConfig config = configs.get(i);
					
					if (currentAd2.getId().equals(config.id)) {
						// A show resets the entry's retry count and marks it displayed, which
						// selectNextAd accepts even when retries run out.
						config.retryCount = 0;
						config.displayed = true;
						
						// maxDisplay 0 or less means no display cap; with maxDisplay 1 the first
						// show reaches the cap and triggers updateDisplayCounts.
						if (config.maxDisplay > 0) {
							config.displayCount++;
							
							if (config.displayCount >= config.maxDisplay) {
								updateDisplayCounts(i);
							}
						}
						
						if (orderList != null && !orderList.isEmpty()) {
							// With three ids orderIndex goes 0, 1, 2 and back to 0.
							orderIndex++;
							if (orderIndex >= orderList.size()) {
								orderIndex = 0;
							}
						}
					}
				}
				return;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Reached when no loaded ad exists or an exception was thrown.
		if (cb != null) {
			cb.onAdResult(false);
		}
		showCallback = null;
		dismissLoadingDialog();
	}

	/**
	 * Entries are parsed before the order list, which matches its ids against them.
	 */
	public ArrayList<AdConfig> getAdConfigs() {
		if (adConfigs == null) {
			parseAdConfigs();
			parseOrderList();
		}
		return adConfigs;
	}

	public void dismissLoadingDialog() {
		try {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reopens the request throttle; a reward deferred while paused is delivered only if
		// showCallback is still set.
		canRequest = true;
		try {
			if (pendingShowOnResume) {
				if (showCallback != null) {
					showCallback.onRewarded();
					showCallback = null;
				}
			}
			pendingShowOnResume = false;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the JSON array from config, using a built-in two-entry array when the value is empty.
	 * It keeps each entry that isFiltered does not reject for disableAds and isTmpDisabled(). An
	 * empty array leaves adConfigs null, and a parse error part way keeps the entries read so far.
	 */
	public final void parseAdConfigs() {
		try {
			String defVal = getConfigString(ConfigKey.ERC_LIST_REWARD_AD_JS_ARR);
			if (TextUtils.isEmpty(defVal)) {
				defVal = "[{\"id\":\"pa\",\"max_retry\":-1,\"max_display\":1},{\"id\":\"un\",\"max_retry\":-1,\"max_display\":1}]";
			}
			
			JSONArray arr = new JSONArray(defVal);
			if (arr.length() > 0) {
				adConfigs = new ArrayList<AdConfig>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject item = arr.getJSONObject(i);
					AdConfig config = new AdConfig(item);
					if (!config.isFiltered(disableAds, isTmpDisabled())) {
						adConfigs.add(config);
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses an entry from scratch after releasing any current controller, then sets currentAd2,
	 * nextIndex 0, lastAdId and lastLoadTime2. The entry whose turn it is gets tried first, or the
	 * first entry when there is no order list. Failing that, a scan takes the first usable
	 * non-fallback entry, keeping the first fallbackOnly one as reserve. Last comes entry 0, or
	 * entry 1 when entry 0 is exhausted.
	 */
	public final boolean selectNextAd() {
		try {
			if (currentAd2 != null) {
				currentAd2.release(this);
				currentAd2 = null;
			}
			ArrayList<AdConfig> configs = getAdConfigs();
			if (configs == null || configs.isEmpty()) {
				return false;
			}

			AdConfig next = null;
			int index = 0;
			// Fallback-only ad, used when no other ad is found
			AdConfig reserve = null;
			String orderId = null;
			
			if (orderList != null && !orderList.isEmpty()) {
				if (orderIndex >= orderList.size()) {
					// Start over from the first ad
					orderIndex = 0;
				}
				orderId = orderList.get(orderIndex);
			}

			// Check the ad whose turn it is
			boolean searchOthers = true;
			// Without an orderId only the first entry is judged; with one, index counts entries
			// passed before the match. An entry within retries ends the search, while one out of
			// retries but displayed is held as next with the scan still run.
			for (AdConfig config : configs) {
				if (!TextUtils.isEmpty(orderId) && !config.id.equals(orderId)) {
					index++;
					continue;
				}
				if (!config.failed) {
					if (config.isExhausted()) {
						if (configs.size() == 1) {
							return false;
						}
					} else if (config.maxRetry == -1 || config.retryCount <= config.maxRetry) {
						next = config;
						searchOthers = false;
					} else if (config.displayed) {
						// Retries used up, kept unless a better ad is found
						next = config;
					}
				}
				break;
			}
			// If nothing was taken, index, which equals the list size when no entry matched
			// orderId, restarts at 0.
			if (next == null) {
				index = 0;
			}

			if (searchOthers) {
				int candidateIndex = index;
				for (int i = 0; i < configs.size(); i++) {
					AdConfig config = configs.get(i);
					// Without an orderId the first entry is not skipped and is judged again here;
					// failed entries are never taken.
					if ((!TextUtils.isEmpty(orderId) && config.id.equals(orderId)) || config.failed) {
						continue;
					}
					if (config.isExhausted()) {
						if (configs.size() == 1) {
							return false;
						}
						continue;
					}
					boolean retriesLeft = config.maxRetry == -1 || config.retryCount <= config.maxRetry;
					// Usable means retries left and, when capped, displayCount below maxDisplay.
					// Example with maxDisplay 1 and displayCount 1: the entry is not usable, yet
					// if displayed it is held unless a usable one appears later.
					if (retriesLeft && (config.maxDisplay <= 0 || config.displayCount < config.maxDisplay)) {
						if (!config.fallbackOnly) {
							next = config;
							candidateIndex = i;
							break;
						}
						if (reserve == null) {
							candidateIndex = i;
							reserve = config;
						}
					} else if (config.displayed) {
						if (config.fallbackOnly) {
							if (reserve == null) {
								candidateIndex = i;
								reserve = config;
							}
						} else if (next == null) {
							candidateIndex = i;
							next = config;
						}
					}
				}
				index = candidateIndex;
			}

			// Last resort: the reserve, else entry 0 unless it failed, or entry 1 when entry 0 is
			// exhausted and another exists.
			if (next == null) {
				if (reserve == null) {
					// just grab anything available
					reserve = configs.get(0);
					if (reserve.failed) {
						return false;
					}
					if (reserve.isExhausted()) {
						if (configs.size() == 1) {
							return false;
						}
						reserve = configs.get(1);
						index = 1;
					} else {
						index = 0;
					}
				}
				next = reserve;
			}
			
			AdController c = next.createController();
			// currentAd2 is set even when createController returns null, leaving no current ad.
			this.currentAd2 = c;
			
			if (c == null) {
				return false;
			}
			c.configIndex = index;
			// nextIndex 0 makes a fallback search start at the list head, where lastAdId steps
			// past this entry.
			nextIndex = 0;
			lastAdId = c.getId();
			lastLoadTime2 = System.currentTimeMillis();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Splits the order value on '$' and keeps, in order, each id that matches a parsed entry;
	 * repeated ids stay. Example: "un$xx$pa" with entries pa and un gives [un, pa]. An empty
	 * value, no entries or no match gives null.
	 */
	public final void parseOrderList() {
		try {
			String defVal = getConfigString(ConfigKey.ERC_ORDER_REWARD_AD);
			if (adConfigs == null || adConfigs.isEmpty() || TextUtils.isEmpty(defVal)) {
				orderList = null;
				return;
			}
			
			String[] orderIds = defVal.split("\\$");
			int orderLen = orderIds.length;
			ArrayList<String> list = null;

			for (int i = 0; i < orderLen; i++) {
				final String orderId = orderIds[i];

				for (AdConfig config : adConfigs) {
					if (orderId.equals(config.id)) {
						if (list == null) {
							list = new ArrayList<String>();
						}
						list.add(orderId);
						break;
					}
				}
			}
			orderList = list;
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
		orderList = null;
	}

	/**
	 * Returns true when the request should not go ahead: the 200 ms throttle is closed, or
	 * isNetworkAvailable fails after showing its message; an exception gives false.
	 */
	public boolean checkAdPrecondition() {
		try {
			if (!acquireRequestSlot()) {
				return true;
			}
			return !isNetworkAvailable();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The first call opens a 200 ms window in which later calls get false; re-posting the reset
	 * keeps only one pending.
	 */
	public boolean acquireRequestSlot() {
		if (canRequest) {
			canRequest = false;
			throttleHandler.removeCallbacks(resetThrottleTask);
			throttleHandler.postDelayed(resetThrottleTask, 200L);
			return true;
		}
		return false;
	}

	public boolean isNetworkAvailable() {
		// When MyApplication.isDeviceSupported() fails, the network error message is shown before
		// returning false.
		if (!MyApplication.isDeviceSupported()) {
			showMessageDialog(getString(R.string.msg_network_error), true, null);
			return false;
		}
		return true;
	}

	/**
	 * Needs a non-null currentAd2; each caller invokes it only after selectNextAd or showAdIfReady
	 * returned true.
	 */
	public final void loadAd() {
		currentAd2.load(this, new AdLoadCallback() {
			@Override
			public void onAdFailed(AdController adController) {
				// Keeps chaining loads while showAdIfReady returns true; otherwise the waiting
				// caller is told with onAdFailed(null).
				if (showAdIfReady(pendingCallback != null)) {
					loadAd();
				} else {
					if (pendingCallback != null) {
						pendingCallback.onAdFailed(null);
						clearPendingCallback();
						dismissLoadingDialog();
					}
				}
			}

			@Override
			public void onAdLoaded(AdController adController) {
				// Without a waiting caller, as after preloadAd or tryLoadNext, the loaded ad just
				// waits for showRewardedAd.
				if (pendingCallback != null) {
					pendingCallback.onAdLoaded(null);
					clearPendingCallback();
				}
			}
		});
	}

	/**
	 * Runs 60 s after startLoadTimeout. It drops the ad and ends the wait with onAdFailed(null).
	 */
	public final void onLoadTimeout() {
		try {
			// The ad is released even with no waiting caller; clearPendingCallback removes this
			// task once a wait is answered.
			if (currentAd2 != null) {
				currentAd2.release(this);
				currentAd2 = null;
			}
			if (pendingCallback != null) {
				pendingCallback.onAdFailed(null);
				pendingCallback = null;
				dismissLoadingDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs 8 s after startShowTimeout unless cancelShowTimeout came first. It marks the entry
	 * failed when the controller reports a failed show, drops the ad and answers
	 * onAdResult(false).
	 */
	public final void onShowTimeout() {
		try {
			if (showTimedOut) {
				return;
			}
			if (currentAd2 != null) {
				// Mark the ad as failed and log the timeout if applicable
				try {
					if (currentAd2.isShowFailed()) {
						ArrayList<AdConfig> configs = getAdConfigs();
						if (configs != null && !configs.isEmpty()) {
							int idx = currentAd2.configIndex;
							if (idx >= configs.size()) {
								idx = 0;
								for (int i = 0; i < configs.size(); i++) {
									if (currentAd2.getId().equals(configs.get(i).id)) {
										idx = i;
										break;
									}
								}
							}
							AdConfig config = configs.get(idx);
							if (currentAd2.getId().equals(config.id)) {
								config.failed = true;
								Analytics.logEvent("AdActions", config.id + "_Timeout_v3_" + getAdUnitId());
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				currentAd2.release(this);
				currentAd2 = null;
			}
			if (showCallback != null) {
				showCallback.onAdResult(false);
				showCallback = null;
				dismissLoadingDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing while isBannerEnabled(); otherwise loads unless an ad is already loaded or
	 * loading.
	 */
	public void preloadAd() {
		try {
			if (isBannerEnabled()) {
				return;
			}
			if (currentAd2 == null || !(currentAd2.isLoaded() || currentAd2.isLoading())) {
				tryLoadNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void tryLoadNext() {
		try {
			// Check if there is any other suitable ad to load
			if (selectNextAd()) {
				loadAd();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * While isBannerEnabled() it returns with no callback and no dialog.
	 */
	public void loadRewardedAd(final AdLoadCallback callback) {
		try {
			if (isBannerEnabled()) {
				return;
			}
			showLoadingDialog(R.string.msg_loading_ad);
			if (currentAd2 != null) {
				// With an ad already loaded, the callback receives onAdLoaded(null) after 500 ms.
				if (currentAd2.isLoaded()) {
					runDelayed(500L, () -> {
						if (callback != null) {
							callback.onAdLoaded(null);
						}
					});
					return;
				} else if (currentAd2.isLoading()) {
					// Joins the load in progress; its result reaches this callback through
					// pendingCallback, replacing any earlier waiter.
					pendingCallback = callback;
					startLoadTimeout();
					return;
				}
			}
			if (selectNextAd()) {
				// Set before loadAd, since the load callbacks read pendingCallback to decide whom
				// to answer.
				pendingCallback = callback;
				startLoadTimeout();
				loadAd();
				return;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Reached when no entry could be selected or an exception was thrown.
		if (callback != null) {
			callback.onAdFailed(null);
		}
		pendingCallback = null;
		dismissLoadingDialog();
	}

	public final void startLoadTimeout() {
		try {
			// Removing first restarts the 60 s window instead of leaving two timers.
			timeoutHandler.removeCallbacks(loadTimeoutTask);
			timeoutHandler.postDelayed(loadTimeoutTask, 60000L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void startShowTimeout() {
		try {
			timeoutHandler.removeCallbacks(showTimeoutTask);
			// The 8 s run from the show call until onAdStarted, onAdOpened or onAdClosed cancels
			// it.
			timeoutHandler.postDelayed(showTimeoutTask, 8000L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showDownloadingDialog() {
		showLoadingDialog(R.string.msg_dl_loading);
	}

	public void showLoadingDialog(int resId) {
		try {
			// The dialog is created once and reused for later messages.
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(this);
			}
			loadingDialog.show(getString(resId), false, null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public void showLoadingThenRun(final DownloadCallback cb) {
		try {
			showDownloadingDialog();
			// The callback runs 750 ms after the dialog appears; the dialog is left open here.
			runDelayed(750L, () -> {
				if (cb != null) {
					cb.onFinished();
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
