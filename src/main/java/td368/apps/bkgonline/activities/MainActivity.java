/*
 * Runs the app's single main screen. It swaps fragments in mainFrameContent, keeps per-album photo
 * lists and per-recommendation video lists in memory, and runs database and network work on the
 * task executor. Each load hands its result to whichever callback field is set when the work
 * finishes. Lists for users who see ads get banner items interleaved: one after a first run of
 * items, then one after each later run, with banner indexes cycling through the cached ad count,
 * and every loader continues that pattern from where the stored list stopped. Lifecycle methods
 * track session and screen-on time, save and restore the visible fragment through a type number,
 * and restart at the splash screen when saved state is older than a configured limit. Video
 * recommendation data is versioned in preferences, written into the database inside one
 * transaction, and swapped in through a pending list.
 */
package td368.apps.bkgonline.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.google.android.play.core.review.ReviewInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import apps.bkgonline.Album;
import apps.bkgonline.Analytics;
import apps.bkgonline.AnalyticsAppEntry;
import apps.bkgonline.AnalyticsEvent;
import apps.bkgonline.AnalyticsLongValue;
import apps.bkgonline.AppListCallback;
import apps.bkgonline.AppRcmManager;
import apps.bkgonline.AppRecommendation;
import apps.bkgonline.BackgroundTask;
import apps.bkgonline.BackgroundTaskWithArgs;
import apps.bkgonline.BaseActivity;
import apps.bkgonline.BaseFragment;
import apps.bkgonline.BkgDatabase;
import apps.bkgonline.BoolPref;
import apps.bkgonline.ConfigCallback;
import apps.bkgonline.ConfigFileUtils;
import apps.bkgonline.ConfigKey;
import apps.bkgonline.CropImageFragment;
import apps.bkgonline.CustomDialog;
import apps.bkgonline.DetailPhotoFragment;
import apps.bkgonline.DownloadCallback;
import apps.bkgonline.DownloadFragment;
import apps.bkgonline.FavoriteDetailFragment;
import apps.bkgonline.FavoriteFragment;
import apps.bkgonline.HomeFragment;
import apps.bkgonline.HomeState;
import apps.bkgonline.ImageLoader;
import apps.bkgonline.IntParam;
import apps.bkgonline.JsonConfig;
import apps.bkgonline.PhotoPage;
import apps.bkgonline.LongPref;
import apps.bkgonline.PageLoader;
import apps.bkgonline.PhotoItem;
import apps.bkgonline.PhotoListFragment;
import apps.bkgonline.PhotoLoaderCallback;
import apps.bkgonline.PhotoRcmLoader;
import apps.bkgonline.ImageItem;
import apps.bkgonline.PrefEntry;
import apps.bkgonline.R;
import apps.bkgonline.RcmHelper;
import apps.bkgonline.ResultCallback;
import apps.bkgonline.ScreenStateEvent;
import apps.bkgonline.StoreDialog;
import apps.bkgonline.AdConfigManager;
import apps.bkgonline.VideoDownloadListener;
import apps.bkgonline.VideoDownloader;
import apps.bkgonline.VideoEntity;
import apps.bkgonline.VideoFileInfo;
import apps.bkgonline.VideoPage;
import apps.bkgonline.VideoPageCallback;
import apps.bkgonline.VideoRcmDetailFragment;
import apps.bkgonline.VideoRcmItem;
import apps.bkgonline.VideoRcmResult;
import apps.bkgonline.VideoRecommendCallback;
import td368.apps.bkgonline.app.MyApplication;
import org.greenrobot.eventbus.EventBus;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import org.greenrobot.eventbus.Subscribe;
import com.google.android.gms.tasks.OnCompleteListener;
import td368.apps.bkgonline.secrets.SecretUtils;
import com.google.android.gms.tasks.Task;

public class MainActivity extends BaseActivity {
    /**
     * Callback waiting on a running loadRcmApps. A non-null value means a load is in flight, and
     * it is cleared when the result is delivered or when a failure is caught.
     */
    public AppListCallback appListCallback;
    /**
     * Built on first need by showRateDialog and reused afterwards, so its two button listeners are
     * attached only once per activity instance.
     */
    public Dialog rateDialog;
    /**
     * Reached-end flag per album id, written from each page's reachedEnd. The map is null until
     * the first put, and an album with no entry reads as true in getCurrentPhotoFlag.
     */
    public HashMap<Integer, Boolean> photoFlagMap;
    /**
     * Plain photo list per album id, without banner items. Its size is the offset the album
     * loaders pass for the next page, and loadPhotosAsync prepends to it.
     */
    public HashMap<Integer, ArrayList<ImageItem>> photoListMap;
    /**
     * Photo list per album id with banner items mixed in, kept beside photoListMap only for users
     * who see ads. Readers such as getCurrentAlbumPhotos prefer it when it is non-empty.
     */
    public HashMap<Integer, ArrayList<ImageItem>> videoListMap;
    /**
     * Cache of each album's undownloaded photo count, filled by getAvailableCount and lowered by
     * updateDownloadCount as photos get marked downloaded.
     */
    public HashMap<Integer, Integer> videoCountMap;
    /**
     * Cache of each album's saved-photo quota, filled by getSavedCount. loadMorePhotosAsync draws
     * photos against it and updateDownloadCount lowers it by the number taken.
     */
    public HashMap<Integer, Integer> savedCountMap;
    /**
     * Cache of each album's download quota, filled by getMaxDownloadCount. updateDailyQuota raises
     * it and updateDownloadCount lowers it.
     */
    public HashMap<Integer, Integer> downloadedCountMap;
    /**
     * Created lazily by getVideoDir and getTmpVideoDir under the app's internal files dir, then
     * reused for the rest of the instance.
     */
    public File videoDir;
    public File tmpVideoDir;
    /**
     * Reached-end flag per video recommendation id, the video counterpart of photoFlagMap; a
     * missing id reads as true in getCurrentVideoFlag.
     */
    public HashMap<Integer, Boolean> videoFlagMap;
    /**
     * Plain VideoEntity list per recommendation id; its size is the offset loadVideoPage asks the
     * database for.
     */
    public HashMap<Integer, ArrayList<VideoEntity>> videoPageMap;
    /**
     * VideoEntity list with banner items per recommendation id. loadVideoPage fills it only for
     * users who see ads.
     */
    public HashMap<Integer, ArrayList<VideoEntity>> videoPageListMap;
    /**
     * Screen tag set by setActivityTag; getScreenName falls back to the class name while it is
     * empty.
     */
    public String activityTag;
    /**
     * Favorites list without banners. loadRecommendPhotos replaces it, loadRecommendList appends
     * to it, and its size is the offset of the next favorites page.
     */
    public ArrayList<ImageItem> imageList;
    /**
     * Favorites list with banner items. loadRecommendList scans its tail to learn where the banner
     * pattern stopped before appending more.
     */
    public ArrayList<ImageItem> recommendList;
    /**
     * Files from the photo folder, with ad placeholders mixed in for users who see ads.
     * loadPhotoFolder rebuilds it and addPhotoToList prepends to it in place.
     */
    public ArrayList<PhotoItem> photoItems;
    /**
     * Receiver for favorites and album-download results. Loaders read this field when they finish,
     * not when they start, so clearing it through clearCurrentPage drops results meant for a page
     * that was left.
     */
    public PhotoLoaderCallback recommendCallback;
    /**
     * Told through onFinished when loadPhotoFolder has rebuilt photoItems.
     */
    public DownloadCallback progressCallback;
    public HomeState homeState;
    /**
     * Wall-clock time of the last onPause. onResume passes it to isSessionExpired together with
     * the resume time.
     */
    public long pauseTime;
    /**
     * Session timeout in hours read from config; -1 marks it as not read yet.
     */
    public float cachedTimeout = -1.0F;
    public boolean hasMoreRcm = false;
    /**
     * Stops loadMoreRcm from starting a second run; reset in its onPostExecute, or in its catch
     * when scheduling fails.
     */
    public boolean recommendLoading = false;
    /**
     * Controller expansion choice, persisted by setExpandController and read back in initSession
     * with a default of true.
     */
    public boolean expandController = true;
    public boolean resumedFlag = true;
    /**
     * Set by initSession so the first onResume after onCreate skips the restart and session checks
     * and the ResumeApp event.
     */
    public boolean justCreated = false;
    /**
     * Both managers are created on demand by getAppRcmManager and getRcmManager, and are released
     * and set to null in releaseResources so a later call builds fresh ones.
     */
    public AppRcmManager appRcmManager = null;
    public PhotoRcmLoader rcmManager = null;
    /**
     * Session start in milliseconds. It is set at the end of onCreate and replaced from saved
     * state in onRestoreInstanceState, and recordScreenTime measures the session length from it.
     */
    public long loginStartTime = 0L;
    public long resumeTime = 0L;
    /**
     * Seconds in the foreground this session, added up in onPause and carried across recreation
     * through the saved state.
     */
    public long screenOnTime = 0L;
    /**
     * Recommended apps from the last completed loadRcmApps, and the config JSON they came from;
     * both are kept so later calls skip the config read and the load.
     */
    public ArrayList<AppRecommendation> appList = null;
    public String rcmAppJson = null;
    /**
     * Counts showRateDialog calls that passed its checks; the dialog appears only when this
     * reaches 5.
     */
    public int rateCounter = 0;
    /**
     * Cached rate-dialog decision: -1 not computed yet, 1 show, 0 do not show. markRated sets it
     * to 0 directly.
     */
    public int ratedState = -1;
    public boolean appLoading = false;
    /**
     * Receiver for loadAlbumPhotos and loadMoreAlbumPhotos results, read when each load finishes.
     */
    public PhotoLoaderCallback videoCallback = null;
    /**
     * Caches of the stored download totals; -1 means the preference has not been read yet.
     */
    public int totalDownloadedCache = -1;
    public int totalSavedCache = -1;
    /**
     * Config JSON of the video recommendations. An empty cached value makes getRcmJsonData read
     * the config again on its next call.
     */
    public String rcmJsonCache = null;
    /**
     * When set, the next startVideoDownload drops both parsed recommendation caches and clears
     * noMoreRcm before fetching.
     */
    public boolean rcmReset = false;
    /**
     * Recommendation items parsed and filtered from the config, kept after the first parse that
     * finds a non-empty array.
     */
    public ArrayList<VideoRcmItem> rcmListCache = null;
    /**
     * Recommendation list the screen shows. Its entries come from buildVideoRcmList as clones
     * carrying their loaded version, and it is replaced only by a pending list.
     */
    public ArrayList<VideoRcmItem> currentRcmList = null;
    /**
     * Id of the recommendation chosen at startup. Loads from the start of that id's list begin
     * their banners at index 0 instead of the configured start index.
     */
    public int currentVideoId = 0;
    /**
     * Set in initRcmState when a supported device has more than one recommendation.
     */
    public boolean autoDownloading = false;
    /**
     * Newer list from onVideoDownloadDone waiting to replace currentRcmList through
     * commitPendingRcm or isRcmListChanged.
     */
    public ArrayList<VideoRcmItem> pendingRcmList = null;
    /**
     * Stops startVideoDownload from starting a second fetch while one runs; cleared by its result
     * callback, by its early exits, or by selectVideosToDownload when there is nothing to fetch.
     */
    public boolean rcmFetching = false;
    public long rcmStartTime = 0L;
    /**
     * Set when selectVideosToDownload finds nothing to fetch; startVideoDownload then returns at
     * once until rcmReset is set.
     */
    public boolean noMoreRcm = false;
    public RcmHelper rcmHelper = null;
    /**
     * Position in currentRcmList of the recommendation being shown. getCurrentVideoItem and
     * getCurrentVideoId reset it to 0 when it is out of range.
     */
    public int rcmIndex = 0;
    /**
     * Receiver for video page and video list loads, read when each load finishes.
     */
    public VideoPageCallback videoPageCallback = null;
    /**
     * Map handed to VideoDownloader.download with each video download, and searched by the name
     * given to cancelPageLoad. LinkedHashMap keeps entries in insertion order.
     */
    public final LinkedHashMap<String, PageLoader> pageLoaders = new LinkedHashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super runs first; when it leaves the activity finishing, none of the setup below runs.
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        // Saved state carries timeSaveState from onSaveInstanceState. With 0 as the resume time,
        // isSessionExpired compares the save time with the current time; when it is too old the
        // splash screen is started, this activity finishes, and setup stops here.
        if (savedInstanceState != null) {
            try {
                if (isSessionExpired(savedInstanceState.getLong("timeSaveState", 0L), 0L)) {
                    return;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // The layout must be set before any replaceFragment call, because the fragments go into
        // its mainFrameContent container.
        setContentView(R.layout.activity_main);
        checkVersionAndInstaller();
        // initSession runs before initRcmState, so the login count that loadVideoRcmList reads
        // already includes this start.
        initSession();
        getRcmManager().selectAlbum(this);
        initRcmState();
        liveWallpaperActive = getBoolPref("live_wp_vwp_is_active");
        // Only a fresh start adds the home screen here. A recreated activity gets its fragment
        // from onRestoreInstanceState through restoreFragment, which runs after onCreate.
        if (savedInstanceState == null) {
            replaceFragment(R.id.mainFrameContent, HomeFragment.newInstanceFromBundle(null));
        }
        // Paired with EventBus.getDefault().unregister(this) in onDestroy.
        EventBus.getDefault().register(this);
        // The update check waits 100 ms on the handler of the creating thread, so it runs after
        // onCreate has returned.
        scheduleStartup();
        this.loginStartTime = System.currentTimeMillis();
    }

    /**
     * checkAppUpdate also starts downloadConfig when it does not return early.
     */
    public final void scheduleStartup() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAppUpdate();
            }
        }, 100L);
    }

    /**
     * getVideoRcmList fills currentRcmList on first use, and buildVideoRcmList returns an empty
     * list rather than null, so the size check is reached with a list. With more than one
     * recommendation on a supported device the index comes from pickRandomRcmIndex; otherwise it
     * is 0.
     */
    public final void initRcmState() {
        this.getVideoRcmList();
        if (MyApplication.isDeviceSupported() && currentRcmList.size() > 1) {
            autoDownloading = true;
            this.pickRandomRcmIndex();
        } else {
            rcmIndex = 0;
        }
        // Recorded so later loads for the startup recommendation start their banners at index 0.
        currentVideoId = getCurrentVideoId();
    }

    /**
     * Reached from onResume and, given the Subscribe annotation, from EventBus posts. It writes
     * only on a change, so the preference and the success toast in setLiveWallpaperActive are not
     * repeated while the state stays the same.
     */
    @Subscribe
    public void onEventMainThread(ScreenStateEvent event) {
        if (event.active) {
            if (!liveWallpaperActive) {
                this.setLiveWallpaperActive(true);
            }
        } else if (liveWallpaperActive) {
            this.setLiveWallpaperActive(false);
        }
    }

    /**
     * Cleanup runs inside one try, so a failure in any step skips the steps after it, but
     * super.onDestroy still runs because it sits after the catch.
     */
    @Override
    public void onDestroy() {
        try {
            BkgDatabase.getInstance(this).close();
            // The logout time saved here is what initSession reads on the next start to log how
            // long the app was closed.
            ArrayList<PrefEntry> prefList = buildCountParams();
            prefList.add(new LongPref("pref_last_time_logout", System.currentTimeMillis()));
            putPrefs(prefList);
            if (currentAd2 != null) {
                currentAd2.release(this);
            }
            if (currentAd3 != null) {
                currentAd3.release(this);
            }
            this.releaseAds();
            // Runs before releaseResources and uses loginStartTime and screenOnTime as they stand
            // at destruction.
            this.recordScreenTime();
            this.releaseResources();
            EventBus.getDefault().unregister(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Adds the foreground stretch since the last resume in whole seconds. Example: resumed at
     * 10,000 ms and paused at 105,400 ms gives 95,400 ms, which adds 95 seconds; the remaining 400
     * ms is dropped.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.resumedFlag = true;
        this.pauseTime = System.currentTimeMillis();
        screenOnTime += (this.pauseTime - this.resumeTime) / 1000L;
        if (currentAd2 != null) {
            currentAd2.pause(this);
        }
    }

    /**
     * After a pause, checkRestart or an expired session may finish the activity; returning early
     * then skips resuming the ad and replaying the screen state. Example: with a 2-hour limit,
     * resuming 3 hours after the pause restarts at the splash screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumeTime = System.currentTimeMillis();
        if (justCreated) {
            justCreated = false;
        } else {
            if (checkRestart(resumeTime, false) || this.isSessionExpired(pauseTime, resumeTime)) {
                return;
            }
            // The event label carries whether MyApplication reports the device as supported, as
            // NetworkAvailable or NoNetwork.
            boolean deviceSupported = MyApplication.isDeviceSupported();
            Analytics.logEvent(new AnalyticsEvent("Actions", "ResumeApp" + (deviceSupported ? "NetworkAvailable" : "NoNetwork")));
        }
        if (currentAd2 != null) {
            currentAd2.resume(this);
        }
        // With no sticky event from EventBus, the screen is treated as inactive, which clears
        // liveWallpaperActive.
        ScreenStateEvent event = EventBus.getDefault().getStickyEvent(ScreenStateEvent.class);
        if (event != null) {
            this.onEventMainThread(new ScreenStateEvent(event.active));
        } else {
            this.onEventMainThread(new ScreenStateEvent(false));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Either the visible fragment's own bundle, which already carries extraCurrentFragment, or
     * just the bare fragment number is stored. onRestoreInstanceState reads the number from
     * whichever of the two exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            outState.putLong("timeStartLogin", this.loginStartTime);
            outState.putLong("totalTimeScreenOn", this.screenOnTime);
            if (homeState != null) {
                outState.putSerializable("EXTRA_HOME_INSTANCE_STATE", homeState);
            }
            Bundle b = this.buildSaveStateBundle();
            if (b != null) {
                outState.putBundle("EXTRA_SAVE_INSTANCE_STATE", b);
            } else {
                outState.putInt("extraCurrentFragment", currentFragment);
            }
            // Read back in onCreate to decide whether the saved state has outlived the configured
            // session limit.
            outState.putLong("timeSaveState", System.currentTimeMillis());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Mirrors the keys written in onSaveInstanceState. When no fragment bundle was saved,
     * restoreFragment gets null and builds its fragment from defaults.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        try {
            // A finishing activity, for instance one that isSessionExpired sent to the splash
            // screen during onCreate, restores nothing.
            if (this.isFinishing()) {
                return;
            }
            this.loginStartTime = savedInstanceState.getLong("timeStartLogin", 0L);
            this.screenOnTime = savedInstanceState.getLong("totalTimeScreenOn", 0L);
            if (savedInstanceState.containsKey("EXTRA_HOME_INSTANCE_STATE")) {
                homeState = (HomeState) savedInstanceState.getSerializable("EXTRA_HOME_INSTANCE_STATE");
            }
            Bundle b = savedInstanceState.getBundle("EXTRA_SAVE_INSTANCE_STATE");
            if (b != null) {
                currentFragment = b.getInt("extraCurrentFragment", 0);
            } else {
                currentFragment = savedInstanceState.getInt("extraCurrentFragment", 0);
            }
            restoreFragment(b);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call that passes the checks raises rateCounter while it is at most 5, and the dialog is
     * shown only when it becomes exactly 5. Trace from 0: calls one to four return early, call
     * five shows the dialog, call six raises it to 6 and returns, and later calls skip, so it
     * appears at most once per activity instance.
     */
    public void showRateDialog() {
        try {
            if (!this.isFinishing() && this.shouldShowRateDialog()) {
                int count = rateCounter;
                if (count <= 5) {
                    count++;
                    rateCounter = count;
                    if (count != 5) {
                        return;
                    }
                    if (rateDialog == null) {
                        rateDialog = new CustomDialog(this, R.layout.dialog_rate_us, false);
                        rateDialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Ticking the skip box records the app as rated, so
                                    // shouldShowRateDialog answers false from then on.
                                    if (((CheckBox) rateDialog.findViewById(R.id.skip)).isChecked()) {
                                        markRated();
                                    }
                                    rateDialog.dismiss();
                                    Analytics.logEvent("RateAppRqCancel");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        rateDialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Marked as rated before leaving, so the dialog is not offered
                                    // again whichever review path follows.
                                    rateDialog.dismiss();
                                    Analytics.logEvent("RateAppRq");
                                    markRated();
                                    // In-app review is used when the SDK, config switch and time
                                    // since the last request allow it; otherwise the store page
                                    // opens.
                                    if (shouldShowInAppReview()) {
                                        requestInAppReview();
                                    } else {
                                        openStore();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    rateDialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only ACTION_DOWN of the back key is handled here. Fragments with their own back handling
     * consume it; FavoriteFragment and DownloadFragment return to the home screen with the state
     * they hold; HomeFragment and any other fragment fall through to onBackPressed. Other keys go
     * to super, and events of any other action return false without reaching super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                try {
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
                    if (f != null && !(f instanceof HomeFragment)) {
                        if (f instanceof PhotoListFragment) {
                            ((PhotoListFragment) f).onBack();
                            return true;
                        }
                        if (f instanceof CropImageFragment) {
                            ((CropImageFragment) f).onBack();
                            return true;
                        }
                        // Leaving favorites clears both favorites lists, so the next visit loads
                        // them from the database again.
                        if (f instanceof FavoriteFragment) {
                            setPhotoLists(null, null);
                            this.showFragment(((FavoriteFragment) f).getHomeState());
                            return true;
                        }
                        if (f instanceof FavoriteDetailFragment) {
                            ((FavoriteDetailFragment) f).onBack();
                            return true;
                        }
                        if (f instanceof DownloadFragment) {
                            this.showFragment(((DownloadFragment) f).getHomeState());
                            return true;
                        }
                        if (f instanceof DetailPhotoFragment) {
                            ((DetailPhotoFragment) f).onBack();
                            return true;
                        }
                        if (f instanceof VideoRcmDetailFragment) {
                            ((VideoRcmDetailFragment) f).onBack();
                            return true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Also reached when a fragment's back handler throws, so the key is never left
                // unhandled.
                this.onBackPressed();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
        return false;
    }

    /**
     * Every show method checks canChangeFragment first and does nothing when it refuses.
     */
    public synchronized void showFragment(HomeState h) {
        if (!canChangeFragment()) {
            return;
        }
        // When the premium reset is pending, the cached lists are dropped before the home screen
        // is built, so it loads fresh data.
        handleHomeRedirect();
        replaceFragment(R.id.mainFrameContent, HomeFragment.newInstanceWithState(h));
    }

    /**
     * When handleHomeRedirect dropped the caches, the old position would point into discarded
     * lists, so the download screen opens at 0. The navigation itself is handed to showAdOrFinish
     * as a callback.
     */
    public synchronized void showDownloadFragment(int position, HomeState h) {
        if (!canChangeFragment()) {
            return;
        }
        int effectivePosition = handleHomeRedirect() ? 0 : position;
        showAdOrFinish(() -> showDownloadAt(effectivePosition, h));
    }

    /**
     * For a premium user with the reset flag set, the flag is cleared and every cached photo,
     * favorites and video list is dropped, because lists built with banners no longer fit.
     * Returning true tells callers to restart at position 0.
     */
    public final boolean handleHomeRedirect() {
        if (isPremiumUser() && AdConfigManager.getInstance().shouldResetPremium(this)) {
            AdConfigManager.getInstance().setResetPremium(false);
            setPhotoLists(null, null);
            setPhotoList(null);
            resetPhotoMaps();
            resetVideoMaps();
            return true;
        }
        return false;
    }

    /**
     * Despite the name it opens FavoriteFragment. Both callback fields and both favorites lists
     * are cleared first, so pending loads do not deliver into the new screen and the favorites
     * reload.
     */
    public synchronized void showHomeWithRecommend(HomeState h) {
        if (!canChangeFragment()) {
            return;
        }
        this.clearCurrentPage();
        setPhotoLists(null, null);
        replaceFragment(R.id.mainFrameContent, FavoriteFragment.newInstanceWithHome(h));
    }

    /**
     * Only isFullscreen changes the flow: when it is set, the return to home passes through
     * showAdOrFinish first.
     */
    public synchronized void showFragmentWithBack(int showBackEvent, boolean isFullscreen) {
        if (!canChangeFragment()) {
            return;
        }
        if (isFullscreen) {
            showAdOrFinish(this::showHomeFromState);
        } else {
            showHomeFromState();
        }
    }

    /**
     * homeState is consumed here: it is read once and set to null, so a state saved by
     * saveHomeState restores a single return to home.
     */
    public void showHomeFromState() {
        try {
            HomeState h = homeState;
            if (h != null) {
                homeState = null;
            } else {
                h = null;
            }
            this.handleHomeRedirect();
            replaceFragment(R.id.mainFrameContent, HomeFragment.newInstanceWithState(h));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void showDownloadAt(int position, HomeState h) {
        try {
            replaceFragment(R.id.mainFrameContent, DownloadFragment.newInstanceAt(position, h));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * No clearCurrentPage here, so loads started by the previous page can still deliver to their
     * callbacks.
     */
    public synchronized void showDetailFragment(int position, HomeState h) {
        if (!canChangeFragment()) {
            return;
        }
        replaceFragment(R.id.mainFrameContent, DetailPhotoFragment.newInstance(null, position, h));
        onNavigateAd();
    }

    /**
     * Unlike the other show methods, it goes to the download screen without consulting
     * canChangeFragment.
     */
    public synchronized void showWallpaperSet(HomeState h) {
        this.clearCurrentPage();
        replaceFragment(R.id.mainFrameContent, DownloadFragment.newInstance(h));
    }

    /**
     * Opens HomeFragment at a photo position, after clearing the callbacks and passing through
     * showAdOrFinish.
     */
    public synchronized void showPhotoListFragment(int position) {
        if (!canChangeFragment()) {
            return;
        }
        this.clearCurrentPage();
        int effectivePosition = handleHomeRedirect() ? 0 : position;
        showAdOrFinish(() -> showHomeAt(effectivePosition));
    }

    private void showHomeAt(int position) {
        try {
            replaceFragment(R.id.mainFrameContent, HomeFragment.newInstanceAtPhoto(position));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens FavoriteFragment at the given position, after the same callback clearing, premium
     * reset check and ad step as showPhotoListFragment.
     */
    public synchronized void showPhotoFragment(int position, HomeState h) {
        if (!canChangeFragment()) {
            return;
        }
        this.clearCurrentPage();
        int effectivePosition = handleHomeRedirect() ? 0 : position;
        showAdOrFinish(() -> showFavoriteAt(effectivePosition, h));
    }

    /**
     * Subfolder of the app's external files dir used by getPhotoDir for saved photos.
     */
    public final String getPhotoFolderName() {
        return "BeautifulGirl";
    }

    private void showFavoriteAt(int position, HomeState h) {
        try {
            replaceFragment(R.id.mainFrameContent, FavoriteFragment.newInstance(position, h));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public synchronized void showPhotoCategory(int position) {
        if (!canChangeFragment()) {
            return;
        }
        this.clearCurrentPage();
        replaceFragment(R.id.mainFrameContent, PhotoListFragment.newInstance(null, position));
        onNavigateAd();
    }

    /**
     * The home state is saved before leaving, so a later showHomeFromState returns to the same
     * place on the home screen.
     */
    public synchronized void showVideoRcmFragment(VideoEntity video) {
        if (!canChangeFragment()) {
            return;
        }
        this.saveHomeState();
        replaceFragment(R.id.mainFrameContent, VideoRcmDetailFragment.newInstanceWithEntity(video));
        onNavigateAd();
    }

    public synchronized void showVideoFragment(int position, HomeState h) {
        if (!canChangeFragment()) {
            return;
        }
        this.clearCurrentPage();
        replaceFragment(R.id.mainFrameContent, FavoriteDetailFragment.newInstanceAt(null, position, h));
        onNavigateAd();
    }

    /**
     * The type numbers match the extraCurrentFragment values written by buildSaveStateBundle. Only
     * 0, 1, 4, 5, 7 and 8 rebuild a screen; any other value, including 9 and 18, goes to a plain
     * home screen and returns without the toast or ad.
     */
    public synchronized void showRestoredFragment(Bundle bundle, int fragmentType, boolean showSuccess, int wallpaperType) {
        if (!canChangeFragment()) {
            return;
        }
        BaseFragment fragment;
        if (fragmentType == 0) {
            fragment = HomeFragment.newInstanceWithState(bundle != null && bundle.containsKey("EXTRA_HOME_INSTANCE_STATE")
                    ? (HomeState) bundle.getSerializable("EXTRA_HOME_INSTANCE_STATE") : null);
        } else if (fragmentType == 1) {
            fragment = PhotoListFragment.restoreInstance(bundle);
        } else if (fragmentType == 4) {
            fragment = FavoriteFragment.newInstanceFromState(bundle);
        } else if (fragmentType == 5) {
            fragment = FavoriteDetailFragment.newInstance(bundle);
        } else if (fragmentType == 7) {
            fragment = DownloadFragment.newInstanceFromState(bundle);
        } else {
            if (fragmentType != 8) {
                showFragment(null);
                return;
            }
            fragment = DetailPhotoFragment.newInstance(bundle);
        }
        replaceFragment(R.id.mainFrameContent, fragment);
        // wallpaperType 2 shows the wallpaper success message and any other value the lock-screen
        // message, and the download ad hook follows in both cases.
        if (showSuccess) {
            if (wallpaperType == 2) {
                showToast(getString(R.string.msg_set_wallpaper_success));
            } else {
                showToast(getString(R.string.msg_set_lock_screen_success));
            }
            onDownloadAd();
        }
    }

    /**
     * The crop screen receives the current fragment's saved state and type, so it can rebuild the
     * screen it came from.
     */
    public void shareFile(File imageFile) {
        try {
            shareBundle(this.getFragmentSaveBundle(currentFragment), currentFragment, imageFile.getName(), Uri.fromFile(imageFile));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a bundle only when the visible fragment matches the requested type; any mismatch,
     * any type without a branch such as 9 or 18, or an exception gives null. For type 0 the home
     * state is wrapped in a new bundle under EXTRA_HOME_INSTANCE_STATE.
     */
    public final Bundle getFragmentSaveBundle(int fragmentType) {
        Bundle b = null;
        try {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
            if (f != null) {
                if (fragmentType == 0 && f instanceof HomeFragment) {
                    b = new Bundle();
                    b.putSerializable("EXTRA_HOME_INSTANCE_STATE", ((HomeFragment) f).currentHomeState());
                    return b;
                }
                if (fragmentType == 1 && f instanceof PhotoListFragment) {
                    b = ((PhotoListFragment) f).saveState();
                } else if (fragmentType == 4 && f instanceof FavoriteFragment) {
                    b = ((FavoriteFragment) f).saveState();
                } else if (fragmentType == 5 && f instanceof FavoriteDetailFragment) {
                    b = ((FavoriteDetailFragment) f).saveState();
                } else if (fragmentType == 7 && f instanceof DownloadFragment) {
                    b = ((DownloadFragment) f).saveState();
                } else if (fragmentType == 8 && f instanceof DetailPhotoFragment) {
                    b = ((DetailPhotoFragment) f).saveState();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Each branch tags the bundle with extraCurrentFragment: home 0, photo list 1, favorites 4,
     * favorite detail 5, download 7, photo detail 8, crop 9, video detail 18. restoreFragment and
     * showRestoredFragment switch on these numbers. Returns null when no fragment is shown, when
     * it matches none of these types, or on an exception.
     */
    public final Bundle buildSaveStateBundle() {
        try {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
            if (f != null) {
                if (f instanceof HomeFragment) {
                    Bundle b = ((HomeFragment) f).saveInstanceState();
                    b.putInt("extraCurrentFragment", 0);
                    return b;
                }
                if (f instanceof PhotoListFragment) {
                    Bundle b = ((PhotoListFragment) f).saveState();
                    // The photo list and favorites screens also record how many items are held in
                    // memory right now.
                    b.putInt("extraNumPhoto", getPhotoCountForCurrent());
                    b.putInt("extraCurrentFragment", 1);
                    return b;
                }
                if (f instanceof CropImageFragment) {
                    // The crop screen's own arguments bundle is tagged and stored, so after
                    // recreation restoreFragment case 9 rebuilds the crop screen from it.
                    Bundle b = ((CropImageFragment) f).getArgumentsSafe();
                    b.putInt("extraCurrentFragment", 9);
                    return b;
                }
                if (f instanceof FavoriteFragment) {
                    Bundle b = ((FavoriteFragment) f).saveState();
                    b.putInt("extraNumPhoto", getImageCount());
                    b.putInt("extraCurrentFragment", 4);
                    return b;
                }
                if (f instanceof FavoriteDetailFragment) {
                    Bundle b = ((FavoriteDetailFragment) f).saveState();
                    b.putInt("extraNumPhoto", getImageCount());
                    b.putInt("extraCurrentFragment", 5);
                    return b;
                }
                if (f instanceof DownloadFragment) {
                    Bundle b = ((DownloadFragment) f).saveState();
                    b.putInt("extraCurrentFragment", 7);
                    return b;
                }
                if (f instanceof DetailPhotoFragment) {
                    Bundle b = ((DetailPhotoFragment) f).saveState();
                    b.putInt("extraCurrentFragment", 8);
                    return b;
                }
                if (f instanceof VideoRcmDetailFragment) {
                    Bundle b = ((VideoRcmDetailFragment) f).saveStateBundle();
                    b.putInt("extraCurrentFragment", 18);
                    return b;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The crop screen receives the origin screen's state and type together with the file to show.
     */
    public synchronized void shareBundle(Bundle b, int fragmentType, String fileName, Uri file) {
        if (!canChangeFragment()) {
            return;
        }
        replaceFragment(R.id.mainFrameContent, CropImageFragment.newInstance(b, fragmentType, fileName, file));
    }

    /**
     * Mode 2 makes downloadImage write the image to the shared temp file in the cache dir and then
     * open the crop screen with it.
     */
    public void shareImage(String url, String name) {
        try {
            downloadImage(url, name, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each manager is released and set to null, so its getter builds a new one on the next use.
     */
    public final void releaseResources() {
        if (appRcmManager != null) {
            appRcmManager.release();
            appRcmManager = null;
        }
        if (rcmManager != null) {
            rcmManager.cancel();
            rcmManager = null;
        }
        if (rcmHelper != null) {
            rcmHelper.release();
            rcmHelper = null;
        }
    }

    /**
     * Mode 0 saves into the photo folder. The analytics label is the file name with .jpg removed.
     */
    public void savePhotoToGallery(String url, String name) {
        try {
            downloadImage(url, name, 0);
            String displayName = this.getDisplayName(name);
            Analytics.logEvent(new AnalyticsEvent("Photos", displayName + "_DL"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only imageList is trimmed; recommendList keeps its entry. An index at or beyond the size is
     * ignored.
     */
    public void removeImageAt(int index) {
        ArrayList<ImageItem> list = this.imageList;
        if (list != null && list.size() > index) {
            this.imageList.remove(index);
        }
    }

    /**
     * Removes every occurrence of ".jpg", not only a trailing one. Example: "sunset.jpg" gives
     * "sunset", while ".jpg" leaves an empty string and returns "Empty"; a null name throws inside
     * the try and also returns "Empty".
     */
    public String getDisplayName(String fileName) {
        try {
            String displayName = fileName.replace(".jpg", "");
            if (!TextUtils.isEmpty(displayName)) {
                return displayName;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Empty";
    }

    /**
     * Persisted at once, so the choice survives restarts through initSession.
     */
    public void setExpandController(boolean expandController) {
        this.expandController = expandController;
        putBoolPref("is_expand_controller", expandController);
    }

    /**
     * Mode 0 saves into the photo folder and adds the file to the folder list; modes 2 and 6 write
     * tempImage.jpg in the cache dir for the crop screen; any other mode produces no file and
     * reports failure. The loading dialog stays up until onPostExecute.
     */
    public final void downloadImage(String url, String fileName, int mode) {
        try {
            showLoadingDialog(R.string.msg_downloading_image);
            getTaskExecutor().executeWithParams(new BackgroundTaskWithArgs<String, Boolean>() {
                @Override
                public Boolean doInBackground(String... urls) {
                    // A photo already in the folder counts as success without downloading, so the
                    // user still sees the success toast.
                    if (mode == 0) {
                        try {
                            if (new File(getPhotoDir(), fileName).exists()) {
                                return Boolean.TRUE;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    String imageUrl = urls[0];
                    InputStream stream = null;
                    Bitmap bitmap;
                    try {
                        // The decoded bitmap is tried first; the raw stream is opened only when
                        // decoding fails or returns null.
                        bitmap = ImageLoader.loadBitmap(getApplicationContext(), imageUrl, 0, 0);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        bitmap = null;
                    }
                    if (bitmap == null) {
                        try {
                            stream = ConfigFileUtils.openStream(imageUrl, 0, 0, "getBitmap");
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    // The result is judged by whether the file exists afterwards, not by the
                    // return value of saveBitmap or saveStream.
                    if (bitmap != null || stream != null) {
                        try {
                            if (mode == 0) {
                                File dir = getPhotoDir();
                                if (!dir.exists()) {
                                    dir.mkdirs();
                                }
                                String path = dir.getAbsolutePath() + "/" + fileName;
                                if (bitmap != null) {
                                    saveBitmap(bitmap, path);
                                } else {
                                    saveStream(stream, path);
                                }
                                // The new file goes onto the front of the in-memory folder list,
                                // so the folder screen shows it without a rescan.
                                File savedFile = new File(path);
                                if (savedFile.exists()) {
                                    addPhotoToList(savedFile);
                                    return Boolean.TRUE;
                                }
                                return Boolean.FALSE;
                            }
                            // Both sharing modes write the same cache file, so each share
                            // overwrites the previous temp image.
                            if (mode == 2 || mode == 6) {
                                String path = getCacheDir().getAbsolutePath() + "/tempImage.jpg";
                                if (bitmap != null) {
                                    saveBitmap(bitmap, path);
                                } else {
                                    saveStream(stream, path);
                                }
                                if (new File(path).exists()) {
                                    return Boolean.TRUE;
                                }
                                return Boolean.FALSE;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    return Boolean.FALSE;
                }

                // The dialog is dismissed before the result is checked, so it closes on every
                // outcome that reaches here.
                @Override
                public void onPostExecute(Boolean success) {
                    dismissLoadingDialog();
                    try {
                        // A null result counts as failure, and so does a successful download in a
                        // mode that neither saves nor shares.
                        if (success != null && success) {
                            if (mode == 0) {
                                showToast(getString(R.string.msg_download_success));
                                onDownloadAd();
                                return;
                            }
                            if (mode == 2 || mode == 6) {
                                shareBundle(getFragmentSaveBundle(currentFragment), currentFragment, fileName,
                                        Uri.fromFile(new File(getCacheDir().getAbsolutePath() + "/tempImage.jpg")));
                                return;
                            }
                        }
                        showToast(getString(R.string.msg_download_failed));
                    } catch (Throwable e) {
                        e.printStackTrace();
                        showToast(getString(R.string.msg_download_failed));
                    }
                }
            }, new String[]{url});
        } catch (Throwable e) {
            e.printStackTrace();
            showToast(getString(R.string.msg_download_failed));
        }
    }

    /**
     * Loads the first favorites page from offset 0 and replaces both favorites lists rather than
     * appending. The page size is the larger of recommendCount and two banner runs. Example:
     * recommendCount 6 with 4 items between ads asks for 8. The callback gets maxPerLine and 0 as
     * its extra arguments.
     */
    public void loadRecommendPhotos(PhotoLoaderCallback cb, final int recommendCount, final int maxPerLine, final boolean showLoading) {
        try {
            recommendCallback = cb;
            notifyRecommendLoading(true);
            if (showLoading) {
                showLoadingDialog(R.string.msg_loading);
            }
            getTaskExecutor().execute(new BackgroundTask<ArrayList<ImageItem>>() {
                @Override
                public ArrayList<ImageItem> doInBackground() {
                    try {
                        BkgDatabase.getInstance(MainActivity.this);
                        // Banners start at the configured start index with no items carried over;
                        // they are added only when the user is not premium.
                        PhotoPage load = BkgDatabase.PhotoTable.loadFavPage(MainActivity.this, 0,
                                Math.max(recommendCount, getItemsBetweenAds() * 2), 0, getStartAdIndex(), false,
                                !isPremiumUser(), getItemsBeforeFirstAd(), getItemsBetweenAds(), getMaxRetry(), null);
                        if (load != null) {
                            setPhotoLists(load.items, load.itemsWithBanners);
                            hasMoreRcm = load.reachedEnd;
                            // The banner list goes to the callback when it has entries, otherwise
                            // the plain list.
                            return load.itemsWithBanners != null && !load.itemsWithBanners.isEmpty() ? load.itemsWithBanners : load.items;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                // Reads recommendCallback at delivery time, so clearCurrentPage in between drops
                // the result; the dialog is still dismissed when it was shown.
                @Override
                public void onPostExecute(ArrayList<ImageItem> list) {
                    try {
                        if (recommendCallback != null) {
                            recommendCallback.onListLoaded(list, maxPerLine, 0);
                        }
                        if (showLoading) {
                            dismissLoadingDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Throwable e) {
            // When scheduling fails, the callback passed in is told directly with null, since no
            // background work will answer.
            e.printStackTrace();
            if (cb != null) {
                cb.onListLoaded(null, maxPerLine, 0);
            }
            if (showLoading) {
                dismissLoadingDialog();
            }
        }
    }

    /**
     * Appends the next favorites page of up to 100 items after those already held, continuing the
     * banner pattern from the tail of recommendList.
     */
    public void loadRecommendList(PhotoLoaderCallback cb) {
        try {
            recommendCallback = cb;
            notifyRecommendLoading(true);
            getTaskExecutor().execute(new BackgroundTask<PhotoPage>() {
                @Override
                public PhotoPage doInBackground() {
                    try {
                        BkgDatabase.getInstance(MainActivity.this);
                        final boolean hasRecommendList = !isPremiumUser();
                        final int NUM_ITEM_BEFORE_FIRST_AD = getItemsBeforeFirstAd();
                        final int NUM_ITEM_BEFORE_SECOND_AD = getItemsBetweenAds();
                        final int NUM_AD_CACHED = getMaxRetry();
                        int lastNumAd;
                        int currentNum;
                        boolean isUseRecommendListCache;
                        ImageItem addFirstRcmAd;
                        // Only with an existing banner list for a user who sees ads does the tail
                        // scan run; otherwise the page starts fresh with no carried count and the
                        // start index.
                        if (hasRecommendList && recommendList != null && !recommendList.isEmpty()) {
                            // find the ad index and the number of items after the last ad
                            currentNum = 0;
                            lastNumAd = -1;
                            // Walks back from the end, counting plain items until a banner or a
                            // full run. Example with 4 between ads and 2 cached ads: a list ending
                            // B0, d, e counts 2, finds B0 and sets the next index to 1. Four plain
                            // items at the end stop the count at 4 and use the start index.
                            for (int i = recommendList.size() - 1; i >= 0; i--) {
                                ImageItem r = recommendList.get(i);
                                if (r.isBanner) {
                                    lastNumAd = r.bannerIndex + 1;
                                    if (lastNumAd >= NUM_AD_CACHED) {
                                        lastNumAd = 0;
                                    }
                                    break;
                                }
                                if (++currentNum >= NUM_ITEM_BEFORE_SECOND_AD) {
                                    lastNumAd = getStartAdIndex();
                                    break;
                                }
                            }
                            // Still -1 only when the scan reached the front of a short list
                            // without meeting a banner or a full run.
                            if (lastNumAd == -1) {
                                lastNumAd = getStartAdIndex();
                            }
                            // True once the list is longer than the first run, so the between-ads
                            // spacing applies instead of the first-banner spacing.
                            isUseRecommendListCache = recommendList.size() > NUM_ITEM_BEFORE_FIRST_AD;
                            // A tail that already holds a full run gets its banner now as a
                            // leading item of the new page, and the count restarts at 0. Example:
                            // 4 between ads and 4 plain items at the end gives a leading banner
                            // with the current index, then the index moves on and wraps at the
                            // cached ad count.
                            if ((isUseRecommendListCache && currentNum >= NUM_ITEM_BEFORE_SECOND_AD)
                                    || (!isUseRecommendListCache && currentNum >= NUM_ITEM_BEFORE_FIRST_AD)) {
                                addFirstRcmAd = new ImageItem();
                                addFirstRcmAd.isBanner = true;
                                addFirstRcmAd.bannerIndex = lastNumAd;
                                if (++lastNumAd >= NUM_AD_CACHED) {
                                    lastNumAd = 0;
                                }
                                currentNum = 0;
                                isUseRecommendListCache = true;
                            } else {
                                addFirstRcmAd = null;
                            }
                        } else {
                            addFirstRcmAd = null;
                            currentNum = 0;
                            isUseRecommendListCache = false;
                            lastNumAd = -1;
                        }
                        int adIndex = lastNumAd == -1 ? getStartAdIndex() : lastNumAd;
                        // getImageCount is the offset, so the page continues after the favorites
                        // already held; the carried count, next index and optional leading banner
                        // go along with it.
                        PhotoPage load = BkgDatabase.PhotoTable.loadFavPage(MainActivity.this, getImageCount(), 100,
                                currentNum, adIndex, isUseRecommendListCache, hasRecommendList, NUM_ITEM_BEFORE_FIRST_AD,
                                NUM_ITEM_BEFORE_SECOND_AD, NUM_AD_CACHED, addFirstRcmAd);
                        if (load != null) {
                            // Unlike loadRecommendPhotos, both lists grow here; the banner list
                            // grows only for users who see ads.
                            if (imageList == null) {
                                imageList = new ArrayList<>();
                            }
                            if (load.items != null && !load.items.isEmpty()) {
                                imageList.addAll(load.items);
                            }
                            if (hasRecommendList) {
                                if (recommendList == null) {
                                    recommendList = new ArrayList<>();
                                }
                                if (load.itemsWithBanners != null && !load.itemsWithBanners.isEmpty()) {
                                    recommendList.addAll(load.itemsWithBanners);
                                }
                            }
                            hasMoreRcm = load.reachedEnd;
                            return load;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(PhotoPage list) {
                    try {
                        if (recommendCallback != null) {
                            // The banner page is delivered when it has entries, otherwise the
                            // plain page; a failed load delivers null.
                            recommendCallback.onPageLoaded(list == null ? null
                                    : (list.itemsWithBanners != null && !list.itemsWithBanners.isEmpty() ? list.itemsWithBanners : list.items));
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            if (cb != null) {
                cb.onPageLoaded(null);
            }
        }
    }

    /**
     * Fills only album and video lists that are still empty in memory, loading each from its
     * start, then asks the home screen to refill its empty grids. recommendLoading prevents
     * overlapping runs, and the loading dialog covers the work.
     */
    public void loadMoreRcm(final String tag) {
        try {
            if (recommendLoading) {
                return;
            }
            recommendLoading = true;
            showLoadingDialog(R.string.msg_loading);
            getTaskExecutor().execute(new BackgroundTask<Void>() {
                @Override
                public Void doInBackground() {
                    try {
                        BkgDatabase.getInstance(MainActivity.this);
                        final Album source = getCurrentAlbum();
                        // An album that already has items in memory is left as it is.
                        int oldCacheCount = getPhotoCountOf(source.id);
                        if (oldCacheCount <= 0) {
                            // With a positive saved quota the load covers at least the album's
                            // default saved count, and never fewer than 100. Example: default 150
                            // asks for 150, default 30 asks for 100.
                            int minCount = getSavedCount(source) <= 0 ? 0 : source.defaultSavedCount;
                            // The selected album starts its banners at 0, any other album at the
                            // configured start index.
                            int adIndex = source.id == getRcmManager().getSelectedAlbumId() ? 0 : getStartAdIndex();
                            PhotoPage data = BkgDatabase.PhotoTable.loadDownloadedPageRcm(MainActivity.this, source.id,
                                    source.getDataType(), Math.max(minCount, 100), MyApplication.getMaxTypeHidden(), adIndex);
                            if (data != null) {
                                putPhotoLists(source.id, data.items, data.itemsWithBanners);
                                putPhotoFlag(source.id, data.reachedEnd);
                            }
                        }
                        // Same rule for the current video recommendation: loaded only when its
                        // list is empty, with banners from 0 when it is the startup
                        // recommendation.
                        final VideoRcmItem v = getCurrentVideoItem();
                        if (v != null && getVideoCountOf(v.id) <= 0) {
                            int adIndex = v.id != currentVideoId ? getStartAdIndex() : 0;
                            VideoPage vp = BkgDatabase.VideoTable.loadVideoPageFromStart(MainActivity.this, v, 100,
                                    MyApplication.getMaxTypeHidden(), adIndex);
                            if (vp != null) {
                                putVideoLists(v.id, vp.items, vp.itemsWithBanners);
                                putVideoFlag(v.id, vp.reachedEnd);
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    try {
                        Fragment f = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
                        // Only the home screen is refreshed; any other visible fragment is left
                        // alone.
                        if (f instanceof HomeFragment) {
                            ((HomeFragment) f).refillEmptyGrids();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Cleared before the dialog closes, so the next call can start a new run.
                    recommendLoading = false;
                    dismissLoadingDialog();
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            recommendLoading = false;
        }
    }

    /**
     * Loads an album from its start and replaces that album's cached lists. A null album resolves
     * to the current one on the background side. The callback gets position and offset unchanged,
     * so the caller can place the result.
     */
    public void loadAlbumPhotos(PhotoLoaderCallback cb, Album album, final int minCount, final int position, final int offset, final boolean showLoading) {
        try {
            videoCallback = cb;
            if (cb != null) cb.setLoading(true);
            if (showLoading) {
                showLoadingDialog(R.string.msg_loading);
            }
            getTaskExecutor().executeWithArg(album, new ConfigCallback<Album, ArrayList<ImageItem>>() {
                @Override
                public ArrayList<ImageItem> doInBackground(Album source) {
                    try {
                        if (source == null) {
                            source = getCurrentAlbum();
                        }
                        BkgDatabase.getInstance(MainActivity.this);
                        // The size is the larger of minCount and the album's default saved count,
                        // the latter only when the saved quota is positive. Example: minCount 40
                        // with default 60 asks for 60; with no saved quota it asks for 40.
                        int savedMin = getSavedCount(source) <= 0 ? 0 : source.defaultSavedCount;
                        int adIndex = source.id != getRcmManager().getSelectedAlbumId() ? getStartAdIndex() : 0;
                        PhotoPage data = BkgDatabase.PhotoTable.loadDownloadedPageRcm(MainActivity.this, source.id,
                                source.getDataType(), Math.max(savedMin, minCount), MyApplication.getMaxTypeHidden(), adIndex);
                        if (data != null) {
                            // The reached-end flag is stored with the lists so later pages know
                            // whether to continue.
                            putPhotoLists(source.id, data.items, data.itemsWithBanners);
                            putPhotoFlag(source.id, data.reachedEnd);
                            if (data.itemsWithBanners != null && !data.itemsWithBanners.isEmpty()) {
                                return data.itemsWithBanners;
                            }
                            return data.items;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(ArrayList<ImageItem> list) {
                    try {
                        if (videoCallback != null) {
                            videoCallback.onListLoaded(list, position, offset);
                        }
                        if (showLoading) {
                            dismissLoadingDialog();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            if (cb != null) {
                cb.onListLoaded(null, position, offset);
            }
            if (showLoading) {
                dismissLoadingDialog();
            }
        }
    }

    public boolean hasRcmVideos() {
        return getRcmManager().hasFewAlbums();
    }

    public boolean isRcmLoading() {
        return getRcmManager().tryApplyPending();
    }

    /**
     * Nothing is stored when photoList is null, even if a banner list is given. A banner list is
     * stored only together with a plain list, and a null banner list leaves any older banner list
     * of that album in place.
     */
    public void putPhotoLists(int albumId, ArrayList<ImageItem> photoList, ArrayList<ImageItem> adList) {
        if (photoList != null) {
            if (photoListMap == null) {
                photoListMap = new HashMap<>();
            }
            photoListMap.put(albumId, photoList);
            if (adList != null) {
                if (videoListMap == null) {
                    videoListMap = new HashMap<>();
                }
                videoListMap.put(albumId, adList);
            }
        }
    }

    /**
     * Drops every album's cached lists and flags together, so albums reload from their first page.
     */
    public void resetPhotoMaps() {
        photoListMap = null;
        videoListMap = null;
        photoFlagMap = null;
    }

    /**
     * The current album's reached-end mark; with no flag recorded it reports true (end reached).
     */
    public boolean getCurrentPhotoFlag() {
        try {
            HashMap<Integer, Boolean> map = photoFlagMap;
            if (map != null) {
                // An exception from the album lookup also falls through to the default of true.
                Boolean flag = map.get(getRcmManager().getCurrentAlbumId(this));
                if (flag != null) {
                    return flag;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Counts the plain list, so banner items never inflate the number.
     */
    public int getPhotoCountOf(int albumId) {
        HashMap<Integer, ArrayList<ImageItem>> map = photoListMap;
        int size = 0;
        if (map != null) {
            ArrayList<ImageItem> list = map.get(albumId);
            if (list != null) {
                size = list.size();
            }
        }
        return size;
    }

    public int getPhotoCountForCurrent() {
        HashMap<Integer, ArrayList<ImageItem>> map = photoListMap;
        int size = 0;
        if (map != null) {
            ArrayList<ImageItem> list = map.get(getRcmManager().getCurrentAlbumId(this));
            if (list != null) {
                size = list.size();
            }
        }
        return size;
    }

    public ArrayList<ImageItem> getPhotoListOf(int albumId) {
        HashMap<Integer, ArrayList<ImageItem>> map = photoListMap;
        return map == null ? null : map.get(albumId);
    }

    /**
     * The banner list is preferred when it has entries; otherwise the plain list, which may itself
     * be null.
     */
    public ArrayList<ImageItem> getRecommendImages() {
        ArrayList<ImageItem> list = this.recommendList;
        if (list != null && !list.isEmpty()) {
            return this.recommendList;
        }
        return imageList;
    }

    public int getImageCount() {
        ArrayList<ImageItem> list = this.imageList;
        return list != null ? list.size() : 0;
    }

    /**
     * Updates isFav of the cached item at a given photo position, and only when both the position
     * and the id match. How the item is found depends on MyApplication.getMaxTypeHidden(): above 0
     * it searches by position, otherwise it computes the index.
     */
    public void updatePhotoPosition(int albumId, int photoId, int position, int state) {
        ArrayList<ImageItem> list = getPhotoListOf(albumId);
        if (list != null && list.size() > 0) {
            // Example of the search: positions 2, 5, 9, 14 and target 9. The ends 2 and 14 do not
            // match, the middle index 1 holds 5, which is smaller, so start becomes 2, and the
            // next middle index 2 holds 9.
            if (MyApplication.getMaxTypeHidden() > 0) {
                // list is sorted by position: check both ends, then binary search
                ImageItem first = list.get(0);
                if (position < first.indexPhoto) {
                    return;
                }
                if (position == first.indexPhoto && first.id == photoId) {
                    first.isFav = state;
                    return;
                }
                int end = list.size() - 1;
                ImageItem last = list.get(end);
                if (position > last.indexPhoto) {
                    return;
                }
                if (position == last.indexPhoto && last.id == photoId) {
                    last.isFav = state;
                    return;
                }
                int start = 0;
                while (start <= end) {
                    int mid = (start + end) / 2;
                    ImageItem tmp = list.get(mid);
                    // A matching position with a different id ends the search without a change.
                    if (position == tmp.indexPhoto) {
                        if (tmp.id == photoId) {
                            tmp.isFav = state;
                        }
                        return;
                    }
                    if (position < tmp.indexPhoto) {
                        end = mid - 1;
                        continue;
                    }
                    start = mid + 1;
                }
                return;
            }
            ImageItem tmp = list.get(0);
            if (tmp.id == photoId && tmp.indexPhoto == position) {
                tmp.isFav = state;
                return;
            }
            // positions are consecutive, so the index follows from the first position
            int index;
            // Example for a negative position: first position -5 and target -3 give index 5 - 3 =
            // 2, the third item, which holds -3 when positions run -5, -4, -3.
            if (position < 0) {
                if (position < tmp.indexPhoto) {
                    return;
                }
                index = Math.abs(tmp.indexPhoto) - Math.abs(position);
                if (index > list.size() - 1) {
                    return;
                }
            } else if (tmp.indexPhoto < 0) {
                // Example when the list starts below zero: first -2 and target 1 give index 2 + 1
                // = 3, matching -2, -1, 0, 1.
                index = Math.abs(tmp.indexPhoto) + position;
                if (index > list.size() - 1) {
                    return;
                }
            } else {
                // Example with both non-negative: first 10 and target 13 give index 3.
                if (position < tmp.indexPhoto) {
                    return;
                }
                index = position - tmp.indexPhoto;
                if (index > list.size() - 1) {
                    return;
                }
            }
            // Any index beyond the list returned earlier, so this read stays in range; it still
            // checks id and position before writing.
            tmp = list.get(index);
            if (tmp.id == photoId && tmp.indexPhoto == position) {
                tmp.isFav = state;
            }
        }
    }

    /**
     * Callers pass the page's reachedEnd as hasMore.
     */
    public final void putPhotoFlag(int albumId, boolean hasMore) {
        if (photoFlagMap == null) {
            photoFlagMap = new HashMap<>();
        }
        photoFlagMap.put(albumId, hasMore);
    }

    /**
     * Same storage rules as putPhotoLists: nothing is stored without a plain list, and a null
     * banner list leaves the old one in place.
     */
    public void putVideoLists(int videoId, ArrayList<VideoEntity> vpList, ArrayList<VideoEntity> vpListAds) {
        if (vpList != null) {
            if (videoPageMap == null) {
                videoPageMap = new HashMap<>();
            }
            videoPageMap.put(videoId, vpList);
            if (vpListAds != null) {
                if (videoPageListMap == null) {
                    videoPageListMap = new HashMap<>();
                }
                videoPageListMap.put(videoId, vpListAds);
            }
        }
    }

    /**
     * Looks up the current recommendation id; the banner list is preferred when it has entries,
     * otherwise the plain list or null.
     */
    public ArrayList<VideoEntity> getCurrentVideoList() {
        HashMap<Integer, ArrayList<VideoEntity>> map = videoPageListMap;
        if (map != null) {
            ArrayList<VideoEntity> list = map.get(this.getCurrentVideoId());
            if (list != null && !list.isEmpty()) {
                return list;
            }
        }
        HashMap<Integer, ArrayList<VideoEntity>> pageMap = videoPageMap;
        return pageMap == null ? null : pageMap.get(this.getCurrentVideoId());
    }

    /**
     * Defaults to true when no flag is stored for the current id or the lookup throws.
     */
    public boolean getCurrentVideoFlag() {
        try {
            HashMap<Integer, Boolean> map = videoFlagMap;
            if (map != null) {
                Boolean flag = map.get(this.getCurrentVideoId());
                if (flag != null) {
                    return flag;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Counts the plain list of the given id; 0 when the map or the list is missing.
     */
    public int getVideoCountOf(int videoId) {
        HashMap<Integer, ArrayList<VideoEntity>> map = videoPageMap;
        int size = 0;
        if (map != null) {
            ArrayList<VideoEntity> list = map.get(videoId);
            if (list != null) {
                size = list.size();
            }
        }
        return size;
    }

    public int getCurrentVideoCount() {
        HashMap<Integer, ArrayList<VideoEntity>> map = videoPageMap;
        int size = 0;
        if (map != null) {
            ArrayList<VideoEntity> list = map.get(this.getCurrentVideoId());
            if (list != null) {
                size = list.size();
            }
        }
        return size;
    }

    /**
     * Drops every recommendation's cached video lists and flags together.
     */
    public void resetVideoMaps() {
        videoPageMap = null;
        videoPageListMap = null;
        videoFlagMap = null;
    }

    public final void putVideoFlag(int videoId, boolean hasMore) {
        if (videoFlagMap == null) {
            videoFlagMap = new HashMap<>();
        }
        videoFlagMap.put(videoId, hasMore);
    }

    /**
     * Rebuilds photoItems from the photo folder on the background side, then tells
     * progressCallback. A missing folder returns early and leaves any older list untouched.
     */
    public void loadPhotoFolder(final DownloadCallback cb, final boolean withDelay) {
        try {
            progressCallback = cb;
            showLoadingDialog(R.string.msg_loading);
            getTaskExecutor().executeWithArg(withDelay, new ConfigCallback<Boolean, Void>() {
                @Override
                public Void doInBackground(Boolean arg) {
                    try {
                        File photoDir = getPhotoDir();
                        if (!photoDir.exists()) {
                            return null;
                        }
                        // Starting time of the listing, taken only when the caller asked for the
                        // delay.
                        long t = 0L;
                        if (arg != null && arg) {
                            t = System.currentTimeMillis();
                        }
                        // Files come in the order listFiles gives, which is not sorted.
                        File[] fileList = photoDir.listFiles();
                        if (fileList != null && fileList.length > 0) {
                            ArrayList<PhotoItem> photoItems = new ArrayList<>();
                            // Only users who see ads get ad placeholders.
                            if (!isPremiumUser()) {
                                int adIndex = getStartAdIndex();
                                final int NUM_ITEM_BEFORE_FIRST_AD = getItemsBeforeFirstAd();
                                final int NUM_ITEM_BEFORE_SECOND_AD = getItemsBetweenAds();
                                final int NUM_AD_CACHED = getMaxRetry();
                                int currentNum = 0;
                                boolean shouldAddAd = false;
                                // Files that are not .jpg, .png or .jpeg are skipped. Example with
                                // 3 items before the first ad and 4 between: p1..p10 become p1 p2
                                // p3 Ad0 p4 p5 p6 p7 Ad1 p8 p9 p10, with the ad index wrapping to
                                // 0 at the cached ad count.
                                for (File f : fileList) {
                                    String fileName = f.getName();
                                    if (fileName.endsWith(".jpg") || fileName.endsWith(".png") || fileName.endsWith(".jpeg")) {
                                        PhotoItem i = new PhotoItem();
                                        i.file = f;
                                        photoItems.add(i);
                                        currentNum++;
                                        // The first ad comes after the first-run count; every ad
                                        // after it comes after the between-ads count.
                                        if (!shouldAddAd && currentNum >= NUM_ITEM_BEFORE_FIRST_AD) {
                                            PhotoItem ad = new PhotoItem();
                                            ad.isAd = true;
                                            ad.adIndex = adIndex;
                                            photoItems.add(ad);
                                            if (++adIndex >= NUM_AD_CACHED) {
                                                adIndex = 0;
                                            }
                                            shouldAddAd = true;
                                        } else {
                                            // While the run is short the loop continues before the
                                            // reset below, so the count keeps growing.
                                            if (currentNum < NUM_ITEM_BEFORE_SECOND_AD) {
                                                continue;
                                            }
                                            PhotoItem ad = new PhotoItem();
                                            ad.isAd = true;
                                            ad.adIndex = adIndex;
                                            photoItems.add(ad);
                                            if (++adIndex >= NUM_AD_CACHED) {
                                                adIndex = 0;
                                            }
                                        }
                                        // Reached only after an ad was added, so each run is
                                        // counted from zero again.
                                        currentNum = 0;
                                    }
                                }
                            } else {
                                for (File f : fileList) {
                                    String fileName = f.getName();
                                    if (fileName.endsWith(".jpg") || fileName.endsWith(".png") || fileName.endsWith(".jpeg")) {
                                        PhotoItem i = new PhotoItem();
                                        i.file = f;
                                        photoItems.add(i);
                                    }
                                }
                            }
                            // show loading at least 500ms
                            if (arg != null && arg && System.currentTimeMillis() - t < 500L) {
                                // When the listing took under 500 ms the thread sleeps a full 500
                                // ms, so the total lies between 500 and 1000 ms.
                                Thread.sleep(500L);
                            }
                            setPhotoList(photoItems);
                        } else {
                            // an emptied folder leaves no photos from an earlier load
                            setPhotoList(new ArrayList<>());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Void result) {
                    try {
                        // Called whether the folder was found or not, so the waiting screen always
                        // gets an answer from onPostExecute.
                        if (progressCallback != null) {
                            progressCallback.onFinished();
                        }
                        dismissLoadingDialog();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            dismissLoadingDialog();
        }
    }

    public void setPhotoList(ArrayList<PhotoItem> photoItems) {
        this.photoItems = photoItems;
    }

    public ArrayList<PhotoItem> getPhotoItems() {
        return this.photoItems;
    }

    public int getPhotoCount() {
        ArrayList<PhotoItem> items = this.photoItems;
        return items != null ? items.size() : 0;
    }

    public void setRecommendPhotos(ArrayList<ImageItem> recommendList) {
        this.recommendList = recommendList;
    }

    /**
     * Replaces both favorites lists at once; passing null for both clears them so the next load
     * starts from offset 0.
     */
    public void setPhotoLists(ArrayList<ImageItem> imageList, ArrayList<ImageItem> recommendList) {
        this.imageList = imageList;
        this.recommendList = recommendList;
    }

    /**
     * A new File each call; the folder itself is created by downloadImage when missing.
     */
    public File getPhotoDir() {
        return new File(getExternalFilesDir(null), getPhotoFolderName());
    }

    /**
     * The folder is created on the first call when it is missing, and the same File is returned
     * from then on.
     */
    public File getTmpVideoDir() {
        if (tmpVideoDir == null && !(tmpVideoDir = new File(getFilesDir(), "MyVideoTmpDL")).exists()) {
            tmpVideoDir.mkdirs();
        }
        return tmpVideoDir;
    }

    public File getVideoDir() {
        if (videoDir == null && !(videoDir = new File(getFilesDir(), "MyVideoDL")).exists()) {
            videoDir.mkdirs();
        }
        return videoDir;
    }

    /**
     * On an exception a File named "empty" is returned instead of null.
     */
    public File getTmpVideoFile(String fileName) {
        try {
            return new File(this.getTmpVideoDir(), fileName);
        } catch (Exception e) {
            e.printStackTrace();
            return new File("empty");
        }
    }

    public File getVideoFile(String fileName) {
        try {
            return new File(this.getVideoDir(), fileName);
        } catch (Exception e) {
            e.printStackTrace();
            return new File("empty");
        }
    }

    /**
     * Fragments report their tag and type number here. currentFragment is what the share and save
     * flows pass on.
     */
    public void setActivityTag(String tag, int fragment) {
        this.activityTag = tag;
        this.currentFragment = fragment;
        MyApplication.trackScreen(tag);
        Analytics.setScreen(this, tag);
    }

    /**
     * Album selection is held by PhotoRcmLoader; these three methods only delegate to it.
     */
    public void setCurrentAlbum(int albumId) {
        getRcmManager().setCurrentIndex(albumId);
    }

    public Album getCurrentAlbum() {
        return getRcmManager().getCurrentAlbum(this);
    }

    public int getCurrentPosition() {
        return getRcmManager().getCurrentIndex();
    }

    @Override
    public boolean isMainScreen() {
        return true;
    }

    @Override
    public String getScreenName() {
        return TextUtils.isEmpty(activityTag) ? "MainActivity" : activityTag;
    }

    /**
     * Unlike loadPhotosMore, this also needs canChangeFragment, and it loads only after
     * showDownloadAdOrFinish reports done.
     */
    public void loadPhotosFirst(PhotoLoaderCallback cb) {
        if (!canChangeFragment()) {
            return;
        }
        // When checkAdPrecondition reports true, no callback is registered and nothing loads.
        if (checkAdPrecondition()) {
            return;
        }
        this.recommendCallback = cb;
        this.notifyRecommendLoading(true);
        this.showDownloadingDialog();
        // The background load starts only from this callback's onFinished.
        this.showDownloadAdOrFinish(new DownloadCallback() {
            @Override
            public void onFinished() {
                loadPhotosAsync();
            }
        });
    }

    /**
     * Marks up to a limited number of undownloaded photos of the current album as downloaded,
     * placing them before the current first position, then prepends them to the cached lists with
     * banners recomputed for the new items.
     */
    public final void loadPhotosAsync() {
        try {
            getTaskExecutor().execute(new BackgroundTask<PhotoPage>() {
                @Override
                public PhotoPage doInBackground() {
                    Album album;
                    ArrayList<Integer> ids;
                    try {
                        album = getCurrentAlbum();
                        BkgDatabase.getInstance(MainActivity.this);
                        int loadLimit = album.loadLimit;
                        // The limit is the album's loadLimit, or 100 when it is not positive,
                        // capped by the download quota. Example: loadLimit 0 and quota 12 give 12.
                        ids = BkgDatabase.PhotoTable.listUndownloadedIds(album.id, album.getDataType(),
                                Math.min(loadLimit <= 0 ? 100 : loadLimit, getMaxDownloadCount(album)), MyApplication.getMaxTypeHidden());
                        if (ids == null || ids.isEmpty()) {
                            return null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                    try {
                        // new downloads are placed before the current first index
                        int total = 0;
                        try {
                            // When the second element is 1, numbering starts one below the
                            // returned minimum. Example: {-4, 1} gives the new photos -5, -6, -7,
                            // while {0, 0} gives 0, -1, -2.
                            int[] minIndex = BkgDatabase.PhotoTable.getMinDownloadedIndex(album.id);
                            int lastIndex = minIndex[0];
                            if (minIndex[1] == 1) {
                                lastIndex--;
                            }
                            // All updates share one transaction. An update returning -1 is not
                            // counted and does not use up an index; the transaction is committed
                            // after the loop and ended in finally.
                            BkgDatabase.getDatabaseInstance().beginTransaction();
                            SQLiteStatement stmt = BkgDatabase.PhotoTable.compileMarkDownloaded();
                            for (int id : ids) {
                                if (BkgDatabase.PhotoTable.updateFavIndex(id, lastIndex, stmt) != -1) {
                                    total++;
                                    lastIndex--;
                                }
                            }
                            BkgDatabase.getDatabaseInstance().setTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            BkgDatabase.getDatabaseInstance().endTransaction();
                        }
                        // Only photos that were marked lower the download quota; with none marked
                        // nothing else happens and null is returned.
                        if (total > 0) {
                            updateDownloadCount(total, false);
                            // Reads back the newest downloaded items, as many as were just marked.
                            ArrayList<ImageItem> newList = BkgDatabase.PhotoTable.loadDownloadedList(MainActivity.this,
                                    album.id, album.getDataType(), total, MyApplication.getMaxTypeHidden());
                            if (newList != null && !newList.isEmpty()) {
                                PhotoPage load = new PhotoPage();
                                load.items = newList;
                                ArrayList<ImageItem> allList;
                                if (photoListMap != null) {
                                    allList = photoListMap.get(album.id);
                                } else {
                                    allList = null;
                                }
                                if (allList == null) {
                                    allList = new ArrayList<>();
                                }
                                // New items go to the front of the plain list, matching their
                                // positions below the old first position.
                                allList.addAll(0, newList);
                                ArrayList<ImageItem> adList;
                                if (!isPremiumUser()) {
                                    ArrayList<ImageItem> newAdList = new ArrayList<>();
                                    int firstAd = getItemsBeforeFirstAd();
                                    int betweenAds = getItemsBetweenAds();
                                    int adCount = getMaxRetry();
                                    int currentNum = 0;
                                    boolean shouldAddAd = false;
                                    // The new items get banners from index 0 with the usual
                                    // spacing. Example with 3 before the first banner and 4
                                    // between: n1..n5 become n1 n2 n3 B0 n4 n5, leaving a run of 2
                                    // items open at the end.
                                    int adIndex = 0;
                                    for (ImageItem r : newList) {
                                        newAdList.add(r);
                                        currentNum++;
                                        if (!shouldAddAd && currentNum >= firstAd) {
                                            ImageItem ad = new ImageItem();
                                            ad.isBanner = true;
                                            ad.bannerIndex = adIndex;
                                            newAdList.add(ad);
                                            if (++adIndex >= adCount) {
                                                adIndex = 0;
                                            }
                                            currentNum = 0;
                                            shouldAddAd = true;
                                            continue;
                                        }
                                        if (currentNum >= betweenAds) {
                                            ImageItem ad = new ImageItem();
                                            ad.isBanner = true;
                                            ad.bannerIndex = adIndex;
                                            newAdList.add(ad);
                                            if (++adIndex >= adCount) {
                                                adIndex = 0;
                                            }
                                            currentNum = 0;
                                        }
                                    }
                                    if (videoListMap != null) {
                                        adList = videoListMap.get(album.id);
                                    } else {
                                        adList = null;
                                    }
                                    if (adList == null) {
                                        adList = new ArrayList<>();
                                    }
                                    if (!adList.isEmpty()) {
                                        // move the existing ads so the spacing continues after the new items
                                        int insertIndex = (shouldAddAd ? betweenAds : firstAd) - currentNum;
                                        // Old banners are expected at position firstAd, then every
                                        // between-ads + 1 places. Continuing the example: the old
                                        // banner at 3 moves to 2 (4 - 2), so n4 n5 o1 o2 form a
                                        // full run of 4; the next move takes the banner at 8 to 7.
                                        // Each moved banner gets the next index in the cycle.
                                        int adPosition = firstAd;
                                        if (adPosition < adList.size()) {
                                            while (adPosition < adList.size()) {
                                                ImageItem ad = adList.get(adPosition);
                                                ad.bannerIndex = adIndex;
                                                if (++adIndex >= adCount) {
                                                    adIndex = 0;
                                                }
                                                adList.remove(adPosition);
                                                // Moving stops once the target position lies beyond
                                                // the list; that banner has already been removed at
                                                // this point.
                                                if (insertIndex > adList.size()) {
                                                    break;
                                                }
                                                adList.add(insertIndex, ad);
                                                insertIndex = insertIndex + betweenAds + 1;
                                                adPosition = adPosition + betweenAds + 1;
                                                // When no old banner is left but the next target
                                                // still fits, a new banner goes there, so the
                                                // spacing continues to the end.
                                                if (adPosition >= adList.size() && insertIndex <= adList.size()) {
                                                    ImageItem newAd = new ImageItem();
                                                    newAd.isBanner = true;
                                                    newAd.bannerIndex = adIndex;
                                                    adList.add(insertIndex, newAd);
                                                    break;
                                                }
                                            }
                                        } else if (insertIndex <= adList.size()) {
                                            // An old list too short to hold a banner gets one
                                            // where the open run would be complete, when that
                                            // position fits.
                                            ImageItem newAd = new ImageItem();
                                            newAd.isBanner = true;
                                            newAd.bannerIndex = adIndex;
                                            adList.add(insertIndex, newAd);
                                        }
                                    }
                                    // The new items with their banners go in front of the adjusted
                                    // old list.
                                    adList.addAll(0, newAdList);
                                    // reachedEnd is set true only in the non-premium branch, and
                                    // onPostExecute uses it to choose the list to deliver: with
                                    // ads when true, plain items when false.
                                    load.reachedEnd = true;
                                    load.itemsWithBanners = adList;
                                } else {
                                    load.reachedEnd = false;
                                    adList = null;
                                }
                                putPhotoLists(album.id, allList, adList);
                                // The album's flag is set to false only when none exists yet; an
                                // existing flag is kept.
                                if (photoFlagMap == null) {
                                    photoFlagMap = new HashMap<>();
                                    photoFlagMap.put(album.id, Boolean.FALSE);
                                } else if (!photoFlagMap.containsKey(album.id)) {
                                    photoFlagMap.put(album.id, Boolean.FALSE);
                                }
                                return load;
                            }
                        }
                        return null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(PhotoPage result) {
                    try {
                        if (recommendCallback != null) {
                            // A failed or empty load reports false with null.
                            if (result == null) {
                                recommendCallback.onNewPhotosLoaded(false, null);
                            } else if (result.reachedEnd) {
                                recommendCallback.onNewPhotosLoaded(true, result.itemsWithBanners);
                            } else {
                                recommendCallback.onNewPhotosLoaded(false, result.items);
                            }
                        }
                        // On success the count toast and download ad hook run and the method
                        // returns; dismissLoadingDialog is reached only on the empty or failed
                        // path.
                        if (result != null) {
                            ArrayList<ImageItem> items = result.items;
                            if (items != null && !items.isEmpty()) {
                                try {
                                    showToast(getString(R.string.msg_downloaded, result.items.size()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                onDownloadAd();
                                return;
                            }
                        }
                        dismissLoadingDialog();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            if (recommendCallback != null) {
                recommendCallback.onNewPhotosLoaded(false, null);
            }
            this.dismissLoadingDialog();
        }
    }

    /**
     * Unlike loadPhotosFirst, it needs no canChangeFragment and no ad step before loading.
     */
    public void loadPhotosMore(PhotoLoaderCallback cb) {
        if (checkAdPrecondition()) {
            return;
        }
        this.recommendCallback = cb;
        this.notifyRecommendLoading(true);
        this.showDownloadingDialog();
        this.loadMorePhotosAsync();
    }

    /**
     * Marks saved photos of the current album as downloaded after the current last position, then
     * loads and appends them with the banner pattern continued from the tail of the cached banner
     * list.
     */
    public final void loadMorePhotosAsync() {
        try {
            getTaskExecutor().execute(new BackgroundTask<PhotoPage>() {
                @Override
                public PhotoPage doInBackground() {
                    try {
                        Album album = getCurrentAlbum();
                        BkgDatabase.getInstance(MainActivity.this);
                        // The number taken is the album's saved quota from getSavedCount.
                        ArrayList<Integer> ids = BkgDatabase.PhotoTable.listUndownloadedIds(album.id, album.getDataType(),
                                getSavedCount(album), MyApplication.getMaxTypeHidden());
                        if (ids == null || ids.isEmpty()) {
                            return null;
                        }
                        // saved downloads are placed after the current last index
                        int total = 0;
                        try {
                            // When the second element is 1, numbering starts one above the
                            // returned maximum. Example: {7, 1} gives 8, 9, 10.
                            int[] maxIndex = BkgDatabase.PhotoTable.getMaxDownloadedIndex(album.id);
                            int lastIndex = maxIndex[0];
                            if (maxIndex[1] == 1) {
                                lastIndex++;
                            }
                            BkgDatabase.getDatabaseInstance().beginTransaction();
                            SQLiteStatement stmt = BkgDatabase.PhotoTable.compileMarkDownloaded();
                            for (int id : ids) {
                                if (BkgDatabase.PhotoTable.updateFavIndex(id, lastIndex, stmt) != -1) {
                                    total++;
                                    lastIndex++;
                                }
                            }
                            BkgDatabase.getDatabaseInstance().setTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            BkgDatabase.getDatabaseInstance().endTransaction();
                        }
                        if (total > 0) {
                            // Passing true takes the count out of the saved quota instead of the
                            // download quota.
                            updateDownloadCount(total, true);
                            final boolean hasRecommendList = !isPremiumUser();
                            final int NUM_ITEM_BEFORE_FIRST_AD = getItemsBeforeFirstAd();
                            final int NUM_ITEM_BEFORE_SECOND_AD = getItemsBetweenAds();
                            final int NUM_AD_CACHED = getMaxRetry();
                            int currentNum;
                            boolean shouldAddAd;
                            ArrayList<ImageItem> adList;
                            int adIndex;
                            ImageItem addFirstRcmAd;
                            // The tail scan matches the one in loadRecommendList, except that a
                            // full run without a banner restarts the index at 0 rather than the
                            // configured start index.
                            if (hasRecommendList && videoListMap != null) {
                                adList = videoListMap.get(album.id);
                                if (adList != null && !adList.isEmpty()) {
                                    currentNum = 0;
                                    adIndex = 0;
                                    for (int i = adList.size() - 1; i >= 0; i--) {
                                        if (adList.get(i).isBanner) {
                                            adIndex = adList.get(i).bannerIndex + 1;
                                            if (adIndex >= NUM_AD_CACHED) {
                                                adIndex = 0;
                                            }
                                            break;
                                        }
                                        if (++currentNum >= NUM_ITEM_BEFORE_SECOND_AD) {
                                            adIndex = 0;
                                            break;
                                        }
                                    }
                                    // True once the banner list is longer than the first run.
                                    // Example with 3 before the first ad and 4 between: a list of
                                    // 9 items ending in 4 plain items gets a leading banner in the
                                    // new page, and the carried count restarts at 0.
                                    shouldAddAd = adList.size() > NUM_ITEM_BEFORE_FIRST_AD;
                                    if ((shouldAddAd && currentNum >= NUM_ITEM_BEFORE_SECOND_AD)
                                            || (!shouldAddAd && currentNum >= NUM_ITEM_BEFORE_FIRST_AD)) {
                                        addFirstRcmAd = new ImageItem();
                                        addFirstRcmAd.isBanner = true;
                                        addFirstRcmAd.bannerIndex = adIndex;
                                        if (++adIndex >= NUM_AD_CACHED) {
                                            adIndex = 0;
                                        }
                                        currentNum = 0;
                                        shouldAddAd = true;
                                    } else {
                                        addFirstRcmAd = null;
                                    }
                                } else {
                                    addFirstRcmAd = null;
                                    currentNum = 0;
                                    adIndex = 0;
                                    shouldAddAd = false;
                                }
                            } else {
                                adList = null;
                                addFirstRcmAd = null;
                                currentNum = 0;
                                adIndex = 0;
                                shouldAddAd = false;
                            }
                            ArrayList<ImageItem> saveList;
                            if (photoListMap != null) {
                                saveList = photoListMap.get(album.id);
                            } else {
                                saveList = null;
                            }
                            // The offset is the plain list's size and the page size is the number
                            // just marked, so exactly the new photos are read.
                            PhotoPage load = BkgDatabase.PhotoTable.loadDownloadedPage(MainActivity.this, album.id,
                                    album.getDataType(), saveList != null ? saveList.size() : 0, total,
                                    MyApplication.getMaxTypeHidden(), currentNum, adIndex, shouldAddAd, hasRecommendList,
                                    NUM_ITEM_BEFORE_FIRST_AD, NUM_ITEM_BEFORE_SECOND_AD, NUM_AD_CACHED, addFirstRcmAd);
                            if (load != null) {
                                // The loaded items are appended to the cached plain list itself
                                // when one exists, so holders of that list see them too.
                                ArrayList<ImageItem> allList = saveList == null ? new ArrayList<>() : saveList;
                                if (load.items != null && !load.items.isEmpty()) {
                                    allList.addAll(load.items);
                                }
                                if (hasRecommendList) {
                                    if (adList == null) {
                                        adList = new ArrayList<>();
                                    }
                                    if (load.itemsWithBanners != null && !load.itemsWithBanners.isEmpty()) {
                                        adList.addAll(load.itemsWithBanners);
                                    }
                                }
                                // Stores the lists and the page's reachedEnd flag for the album.
                                putPhotoLists(album.id, allList, adList);
                                putPhotoFlag(album.id, load.reachedEnd);
                                return load;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(PhotoPage result) {
                    try {
                        if (recommendCallback != null) {
                            // Delivers the banner page when it has entries, otherwise the plain
                            // page, then closes the dialog.
                            recommendCallback.onMorePhotosLoaded(result == null ? null
                                    : (result.itemsWithBanners != null && !result.itemsWithBanners.isEmpty() ? result.itemsWithBanners : result.items));
                        }
                        dismissLoadingDialog();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            if (recommendCallback != null) {
                recommendCallback.onMorePhotosLoaded(null);
            }
            dismissLoadingDialog();
        }
    }

    /**
     * Loads the next page of the current recommendation; synchronized like loadVideoPage itself.
     */
    public synchronized void loadCurrentVideoPage(VideoPageCallback cb) {
        this.loadVideoPage(cb, getCurrentVideoItem());
    }

    /**
     * Appends the next page of up to 100 videos for one recommendation, continuing the banner
     * pattern from the tail of that recommendation's cached banner list. A null item answers the
     * callback with null at once.
     */
    public synchronized void loadVideoPage(VideoPageCallback cb, VideoRcmItem item) {
        try {
            if (item == null) {
                cb.onPageLoaded(null);
                return;
            }
            this.videoPageCallback = cb;
            getTaskExecutor().executeWithArg(item, new ConfigCallback<VideoRcmItem, VideoPage>() {
                @Override
                public VideoPage doInBackground(VideoRcmItem v) {
                    if (v == null) {
                        return null;
                    }
                    try {
                        BkgDatabase.getInstance(getApplicationContext());
                        final boolean hasRecommendList = !isPremiumUser();
                        final int NUM_ITEM_BEFORE_FIRST_AD = getItemsBeforeFirstAd();
                        final int NUM_ITEM_BEFORE_SECOND_AD = getItemsBetweenAds();
                        final int NUM_AD_CACHED = getMaxRetry();
                        int currentNum;
                        boolean shouldAddAd;
                        int adIndex;
                        VideoEntity addFirstRcmAd;
                        ArrayList<VideoEntity> adList;
                        // Same tail scan as the photo loaders: count plain items back to the last
                        // banner, take the next index after it, or restart at 0 after a full run.
                        if (hasRecommendList && videoPageListMap != null) {
                            adList = videoPageListMap.get(v.id);
                            if (adList != null && !adList.isEmpty()) {
                                currentNum = 0;
                                adIndex = 0;
                                for (int i = adList.size() - 1; i >= 0; i--) {
                                    if (adList.get(i).isBanner) {
                                        adIndex = adList.get(i).bannerIndex + 1;
                                        if (adIndex >= NUM_AD_CACHED) {
                                            adIndex = 0;
                                        }
                                        break;
                                    }
                                    if (++currentNum >= NUM_ITEM_BEFORE_SECOND_AD) {
                                        adIndex = 0;
                                        break;
                                    }
                                }
                                // Example with 2 before the first banner and 3 between: a 5-item
                                // banner list ending in 3 plain items qualifies, so the page opens
                                // with a banner and the run count starts at 0.
                                shouldAddAd = adList.size() > NUM_ITEM_BEFORE_FIRST_AD;
                                if ((shouldAddAd && currentNum >= NUM_ITEM_BEFORE_SECOND_AD)
                                        || (!shouldAddAd && currentNum >= NUM_ITEM_BEFORE_FIRST_AD)) {
                                    addFirstRcmAd = new VideoEntity();
                                    addFirstRcmAd.isBanner = true;
                                    addFirstRcmAd.bannerIndex = adIndex;
                                    if (++adIndex >= NUM_AD_CACHED) {
                                        adIndex = 0;
                                    }
                                    shouldAddAd = true;
                                    currentNum = 0;
                                } else {
                                    addFirstRcmAd = null;
                                }
                            } else {
                                currentNum = 0;
                                adIndex = 0;
                                shouldAddAd = false;
                                addFirstRcmAd = null;
                            }
                        } else {
                            currentNum = 0;
                            adIndex = 0;
                            shouldAddAd = false;
                            addFirstRcmAd = null;
                            adList = null;
                        }
                        ArrayList<VideoEntity> saveList;
                        if (videoPageMap != null) {
                            saveList = videoPageMap.get(v.id);
                        } else {
                            saveList = null;
                        }
                        // The offset is the size of the plain list already held, so pages follow
                        // one another.
                        VideoPage load = BkgDatabase.VideoTable.loadVideoPage(MainActivity.this, v,
                                saveList != null ? saveList.size() : 0, 100, MyApplication.getMaxTypeHidden(), currentNum,
                                adIndex, shouldAddAd, hasRecommendList, NUM_ITEM_BEFORE_FIRST_AD, NUM_ITEM_BEFORE_SECOND_AD,
                                NUM_AD_CACHED, addFirstRcmAd);
                        if (load != null) {
                            ArrayList<VideoEntity> allList = saveList == null ? new ArrayList<>() : saveList;
                            if (load.items != null && !load.items.isEmpty()) {
                                allList.addAll(load.items);
                            }
                            if (hasRecommendList) {
                                if (adList == null) {
                                    adList = new ArrayList<>();
                                }
                                if (load.itemsWithBanners != null && !load.itemsWithBanners.isEmpty()) {
                                    adList.addAll(load.itemsWithBanners);
                                }
                            }
                            // Both lists and the reached-end flag are stored under the
                            // recommendation's id.
                            putVideoLists(v.id, allList, adList);
                            putVideoFlag(v.id, load.reachedEnd);
                            return load;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(VideoPage page) {
                    try {
                        // Delivered only while videoPageCallback is set; clearCurrentPage drops
                        // it.
                        if (videoPageCallback != null) {
                            videoPageCallback.onPageLoaded(page == null ? null
                                    : (page.itemsWithBanners != null && !page.itemsWithBanners.isEmpty() ? page.itemsWithBanners : page.items));
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (cb != null) {
                cb.onPageLoaded(null);
            }
        }
    }

    /**
     * Loads the first page of the current recommendation.
     */
    public void loadCurrentVideoList(VideoPageCallback cb) {
        loadVideoList(cb, getCurrentVideoItem());
    }

    /**
     * Loads a recommendation's list from its start, replacing the cached lists, and delivers it
     * through onListLoaded with position and offset 0. A null item answers at once with null.
     */
    public void loadVideoList(VideoPageCallback cb, VideoRcmItem item) {
        try {
            if (item == null) {
                cb.onListLoaded(null, 0, 0);
                return;
            }
            this.videoPageCallback = cb;
            showLoadingDialog(R.string.msg_loading);
            getTaskExecutor().executeWithArg(item, new ConfigCallback<VideoRcmItem, ArrayList<VideoEntity>>() {
                @Override
                public ArrayList<VideoEntity> doInBackground(VideoRcmItem v) {
                    if (v == null) {
                        return null;
                    }
                    try {
                        BkgDatabase.getInstance(getApplicationContext());
                        // The startup recommendation starts its banners at 0, any other at the
                        // configured start index.
                        int adIndex = v.id == currentVideoId ? 0 : getStartAdIndex();
                        VideoPage page = BkgDatabase.VideoTable.loadVideoPageFromStart(MainActivity.this, v, 100,
                                MyApplication.getMaxTypeHidden(), adIndex);
                        if (page != null) {
                            putVideoLists(v.id, page.items, page.itemsWithBanners);
                            putVideoFlag(v.id, page.reachedEnd);
                            if (page.itemsWithBanners != null && !page.itemsWithBanners.isEmpty()) {
                                return page.itemsWithBanners;
                            }
                            return page.items;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(ArrayList<VideoEntity> list) {
                    try {
                        if (videoPageCallback != null) {
                            videoPageCallback.onListLoaded(list, 0, 0);
                        }
                        dismissLoadingDialog();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (cb != null) {
                cb.onListLoaded(null, 0, 0);
            }
            dismissLoadingDialog();
        }
    }

    /**
     * Serves recommended apps from memory when it can, otherwise starts one load through
     * AppRcmManager with the config JSON. An empty or missing JSON answers null without loading.
     */
    public void loadRcmApps(AppListCallback cb) {
        try {
            if (appListCallback != null) {
                // a load is already running, its result goes to the newest callback
                appListCallback = cb;
                return;
            }
            // A non-empty earlier result is reused; an empty one is loaded again.
            if (appList != null && !appList.isEmpty()) {
                cb.onAppsLoaded(appList);
                return;
            }
            // The config value is read once and kept, even when it is empty.
            if (rcmAppJson == null) {
                rcmAppJson = getConfigString(ConfigKey.ERC_ENC_LIST_RCM_APP_JS_ARR);
            }
            if (TextUtils.isEmpty(rcmAppJson)) {
                cb.onAppsLoaded(null);
                return;
            }
            // Set only just before the load, so an early null answer leaves no load marked as
            // running.
            appListCallback = cb;
            this.getAppRcmManager().load(this, rcmAppJson, new ResultCallback<ArrayList<AppRecommendation>>() {
                @Override
                public void onResult(ArrayList<AppRecommendation> list) {
                    try {
                        // The result is kept even when no callback is waiting, so the next call
                        // can answer from memory.
                        appList = list;
                        if (appListCallback != null) {
                            appListCallback.onAppsLoaded(list);
                            appListCallback = null;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        appListCallback = null;
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            appListCallback = null;
        }
    }

    /**
     * Rebuilds the screen from the number restored into currentFragment; the numbers match those
     * written by buildSaveStateBundle. Position-taking screens start at 0.
     */
    public final void restoreFragment(Bundle b) {
        switch (currentFragment) {
            case 1:
                replaceFragment(R.id.mainFrameContent, PhotoListFragment.newInstance(b, 0));
                break;
            case 18:
                replaceFragment(R.id.mainFrameContent, VideoRcmDetailFragment.newInstance(b));
                break;
            case 4:
                replaceFragment(R.id.mainFrameContent, FavoriteFragment.newInstanceFromState(b));
                break;
            case 5:
                replaceFragment(R.id.mainFrameContent, FavoriteDetailFragment.newInstanceAt(b, 0, null));
                break;
            case 7:
                replaceFragment(R.id.mainFrameContent, DownloadFragment.newInstanceFromState(b));
                break;
            case 8:
                replaceFragment(R.id.mainFrameContent, DetailPhotoFragment.newInstance(b, 0, null));
                break;
            // The crop screen cannot be rebuilt without its bundle, so it falls back to a plain
            // home screen.
            case 9:
                if (b != null) {
                    replaceFragment(R.id.mainFrameContent, CropImageFragment.newInstance(b));
                } else {
                    replaceFragment(R.id.mainFrameContent, HomeFragment.newInstanceFromBundle(null));
                }
                break;
            // Type 0 and unknown numbers both rebuild the home screen from the bundle, which may
            // be null.
            default:
                replaceFragment(R.id.mainFrameContent, HomeFragment.newInstanceFromBundle(b));
                break;
        }
    }

    /**
     * Runs only when both the session start and the screen-on seconds are positive. Adds this
     * session to the stored total, logs session and screen-on durations, and sets a user property
     * from the total's bucket.
     */
    public final void recordScreenTime() {
        if (this.loginStartTime > 0L && this.screenOnTime > 0L) {
            // Example: a stored total of 1,000 seconds plus 4,000 this session gives 5,000, which
            // is one hour and falls in Below10h.
            long totalTimeScreenOn = getLongPref("total_time_screen_on", 0L) + this.screenOnTime;
            putLongPref("total_time_screen_on", totalTimeScreenOn);
            String durationBucket = durationBucket(totalTimeScreenOn);
            long seconds = (System.currentTimeMillis() - this.loginStartTime) / 1000L;
            String screenOnInfo = formatDuration(seconds) + " - screenOn:" + formatDuration(screenOnTime);
            Analytics.logEvent(new AnalyticsEvent("TimeUseInfo", screenOnInfo),
                    new AnalyticsLongValue("CountTimeUse", seconds),
                    new AnalyticsLongValue("CountScreenOn", screenOnTime));
            Analytics.setUserProperties(new AnalyticsAppEntry("TimeUseApp", durationBucket));
        }
    }

    /**
     * Zero parts are left out. Example: 3,725 seconds gives "1h2m5s", 60 gives "1m", and 0 gives
     * an empty string.
     */
    public final String formatDuration(long seconds) {
        long h = seconds / 3600L;
        long rest = seconds % 3600L;
        long m = rest / 60L;
        long s = rest % 60L;
        return (h > 0L ? h + "h" : "") + (m > 0L ? m + "m" : "") + (s > 0L ? s + "s" : "");
    }

    /**
     * Hours are checked first, then the leftover minutes. Examples: 5,400 seconds gives Below10h,
     * 1,799 gives Above10m, and 59 gives Below1m.
     */
    public final String durationBucket(long seconds) {
        long hours = seconds / 3600L;
        if (hours >= 1L) {
            if (hours >= 100L) {
                return "Above100h";
            }
            if (hours >= 50L) {
                return "Above50h";
            }
            if (hours >= 10L) {
                return "Above10h";
            }
            return "Below10h";
        }
        // Reached only with fewer than 3,600 seconds, so the modulo leaves the value unchanged
        // here.
        long minutes = seconds % 3600L / 60L;
        if (minutes >= 1L) {
            if (minutes >= 30L) {
                return "Above30m";
            }
            if (minutes >= 10L) {
                return "Above10m";
            }
            return "Below10m";
        }
        return "Below1m";
    }

    /**
     * Returns true after starting the splash screen and finishing when the gap since lastOnPause
     * exceeds the configured hours; a zero lastOnResumed means now. A non-positive lastOnPause, a
     * non-positive limit or any exception gives false.
     */
    public final boolean isSessionExpired(long lastOnPause, long lastOnResumed) {
        if (lastOnPause > 0L) {
            try {
                float maxTimeSaveState = getMaxTimeSaveState();
                // Example: a limit of 0.5 hours is 1,800,000 ms, so a resume 31 minutes after the
                // pause is expired.
                if (maxTimeSaveState > 0.0F
                        && (lastOnResumed == 0L ? System.currentTimeMillis() : lastOnResumed) - lastOnPause
                        > maxTimeSaveState * 60.0F * 60.0F * 1000.0F) {
                    // restored state is too old, restart from the splash screen
                    startActivity(new Intent(this, SplashActivity.class));
                    finish();
                    return true;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * The config is read on the first call and the value kept; -1 serves as the not-read marker.
     */
    public final float getMaxTimeSaveState() {
        if (cachedTimeout == -1.0F) {
            cachedTimeout = getConfigFloat(ConfigKey.ERC_MAX_TIME_SAVE_STATE_DOUBLE);
        }
        return cachedTimeout;
    }

    /**
     * The first-install version is written only while its pref is 0. The Play Store installer
     * package clears disableAds, and an empty installer is reported as "UnKnown".
     */
    public final void checkVersionAndInstaller() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Stored once, since it is written only while the preference is still 0.
            if (getIntPref("version_code_first_install", 0) == 0) {
                putIntPref("version_code_first_install", packageInfo.versionCode);
            }
            String installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
            if (TextUtils.isEmpty(installerPackageName)) {
                installerPackageName = "UnKnown";
            }
            if ("com.android.vending".equals(installerPackageName)) {
                installerPackageName = "GgS";
                disableAds = false;
            } else {
                disableAds = true;
            }
            int oldVersionCode = getIntPref("current_version_code", 0);
            int versionCode = packageInfo.versionCode;
            // Analytics for installer and version run only when the stored version differs, which
            // includes the very first run with 0 stored.
            if (oldVersionCode != versionCode) {
                putIntPref("current_version_code", versionCode);
                // An update is labelled with both versions. Example: an update from 12 to 13 gives
                // "F12T13".
                if (oldVersionCode > 0) {
                    Analytics.setUserProperties(new AnalyticsAppEntry("UpdateApp", "F" + oldVersionCode + "T" + packageInfo.versionCode),
                            new AnalyticsAppEntry("Installer", installerPackageName),
                            new AnalyticsAppEntry("MyDeviceInfo", getDeviceInfo()),
                            new AnalyticsAppEntry("MyUserId", MyApplication.getAndroidDeviceId()));
                } else {
                    Analytics.setUserProperties(new AnalyticsAppEntry("Installer", installerPackageName),
                            new AnalyticsAppEntry("MyDeviceInfo", getDeviceInfo()),
                            new AnalyticsAppEntry("MyUserId", MyApplication.getAndroidDeviceId()));
                }
                String simInfo = getSimulatorInfo();
                Analytics.logEvent("InstallActions", installerPackageName + "_" + MyApplication.getUserCountry()
                        + (oldVersionCode > 0 ? "_F" + oldVersionCode + "T" + packageInfo.versionCode : "") + simInfo);
                if (!TextUtils.isEmpty(simInfo)) {
                    Analytics.logEvent("SimulatorInfo", installerPackageName + "_" + MyApplication.getUserCountry() + simInfo);
                }
            }
            // Logged on every creation, whether or not the version changed.
            Analytics.logEvent("UserId", getAnalyticsLabel());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts this start, sets justCreated for the first onResume, logs a first-open or reopen
     * event, and sets login user properties. It also restores the controller expansion setting.
     */
    public final void initSession() {
        this.prepareAds();
        // The count is stored before anything reads it, so later reads in this start see the new
        // value.
        int countOpen = getIntPref("pref_count_login") + 1;
        putIntPref("pref_count_login", countOpen);
        ArrayList<AnalyticsAppEntry> loginEventList = buildClickEvents();
        justCreated = true;
        boolean isNetworkSupported = MyApplication.isDeviceSupported();
        if (countOpen > 1) {
            Analytics.logEvent(isNetworkSupported ? "ReOpen" : "ReOpenNoNetwork");
            // The logout time comes from onDestroy. Example: a gap of 3,725,000 ms above the
            // 1-second floor logs "1h2m5s_" followed by the user country.
            long lastTimeLogout = getLongPref("pref_last_time_logout", 0L);
            if (lastTimeLogout > 0L) {
                long elapsed = System.currentTimeMillis() - lastTimeLogout;
                if (elapsed > 1000L) {
                    String reopenAfter = formatDuration(elapsed / 1000L) + "_" + MyApplication.getUserCountry();
                    Analytics.logEvent(new AnalyticsEvent("ReOpenAfter", reopenAfter));
                }
            }
        } else {
            Analytics.logEvent(isNetworkSupported ? "FirstOpen" : "FirstOpenNoNetwork");
            loginEventList.add(new AnalyticsAppEntry("MyUserCountry", MyApplication.getUserCountry()));
        }
        loginEventList.add(new AnalyticsAppEntry("CountLogin", "" + countOpen));
        // getTotalDownloaded fills totalDownloadedCache, which the entry then reads.
        if (this.getTotalDownloaded() > 0) {
            loginEventList.add(new AnalyticsAppEntry("TotalVideoDL", "" + totalDownloadedCache));
        }
        Analytics.setUserProperties(loginEventList.toArray(new AnalyticsAppEntry[0]));
        expandController = getBoolPref("is_expand_controller", true);
    }

    /**
     * Persists both flags and sets ratedState to 0, so shouldShowRateDialog answers false without
     * reading preferences again.
     */
    public final void markRated() {
        putPrefs(new BoolPref("pref_has_rated", true), new BoolPref("pref_is_show_request_review", false));
        ratedState = 0;
    }

    /**
     * Needs SDK 21 or later, the review not disabled in config, and more time since the last
     * request than the configured delay in minutes. The default 43,200 minutes is 2,592,000,000
     * ms, or 30 days.
     */
    public final boolean shouldShowInAppReview() {
        return Build.VERSION.SDK_INT >= 21 && !getConfigBool(ConfigKey.ERC_DIS_IN_APP_REVIEW_BOOL)
                && System.currentTimeMillis() - getLongPref("time_rq_in_app_review")
                > getConfigInt(ConfigKey.ERC_TIME_DELAY_IN_APP_REVIEW_INT, 43200) * 60000L;
    }

    /**
     * The request time is stored only when the task is successful. Any other outcome or exception logs
     * InAppReviewErr and opens the store instead.
     */
    public final void requestInAppReview() {
        try {
            ReviewManager reviewManager = ReviewManagerFactory.create(this);
            reviewManager.requestReviewFlow().addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    try {
                        if (task.isSuccessful()) {
                            putLongPref("time_rq_in_app_review", System.currentTimeMillis());
                            ReviewInfo reviewInfo = task.getResult();
                            // The completion listener logs InAppReview whatever the flow's result;
                            // InAppReviewShow is logged as soon as the launch is requested.
                            reviewManager.launchReviewFlow(MainActivity.this, reviewInfo).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> flow) {
                                    try {
                                        Analytics.logEvent("InAppReview", getAnalyticsLabel());
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            Analytics.logEvent("InAppReviewShow");
                            return;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    Analytics.logEvent("InAppReviewErr");
                    openStore();
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            openStore();
        }
    }

    /**
     * Computed from preferences once per instance, then answered from ratedState.
     */
    public final boolean shouldShowRateDialog() {
        if (ratedState == -1) {
            ratedState = !getBoolPref("pref_has_rated") && getBoolPref("pref_is_show_request_review") ? 1 : 0;
        }
        return ratedState == 1;
    }

    /**
     * Tries the market URI first and falls back to the web page when no app handles it.
     */
    public void openStore() {
        try {
            Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prompts for an update when the installed version is below the configured latest one, then
     * starts downloadConfig. A missing package info counts as version 1.
     */
    public final void checkAppUpdate() {
        try {
            if (isFinishing()) {
                return;
            }
            int versionCode;
            try {
                versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                versionCode = 1;
            }
            // Example of the exemption: an entry with sdk 19 and maxVer 40 spares a device on SDK
            // 19 running version 40. Returning there also skips downloadConfig for this start.
            if (versionCode < getConfigInt(ConfigKey.ERC_VER_APP_INT)) {
                try {
                    String minSdkJson = getConfigString(ConfigKey.ERC_MIN_SDK_JS_ARR);
                    if (!TextUtils.isEmpty(minSdkJson)) {
                        JSONArray array = new JSONArray(minSdkJson);
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);
                                // old devices that already have the last version built for them are not asked
                                if (Build.VERSION.SDK_INT <= jsonObject.optInt("sdk")
                                        && versionCode >= jsonObject.optInt("maxVer")) {
                                    return;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Below the required version the dialog is forced, and confirming it opens the
                // store and finishes the activity.
                boolean forceUpdate = versionCode < getConfigInt(ConfigKey.ERC_REQUIRE_VER_APP_INT);
                new StoreDialog(this, forceUpdate, new StoreDialog.OnDialogActionListener() {
                    @Override
                    public void onConfirm(boolean force) {
                        Analytics.logEvent((force ? "Force" : "") + "RqUpdate");
                        openStore();
                        if (force) {
                            finish();
                        }
                    }

                    @Override
                    public void onCancel() {
                        Analytics.logEvent("RqUpdateCancel");
                    }
                }).show();
            }
            downloadConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the config file on the background side when it is missing, when the temp flag in
     * config is set, or when the configured interval has passed since the last download.
     */
    public final void downloadConfig() {
        try {
            if (isFinishing()) {
                return;
            }
            getTaskExecutor().execute(new BackgroundTask<Void>() {
                @Override
                public Void doInBackground() {
                    try {
                        File file = new File(getFilesDir(), "myDataConfig.json");
                        boolean needDownload = !file.exists();
                        if (!needDownload) {
                            needDownload = getConfigBool(ConfigKey.ERC_TMP_DIS_BOOL);
                        }
                        if (!needDownload) {
                            // The interval is in hours, with 1 when not positive. Example: 6 hours
                            // gives 21,600,000 ms.
                            float hours = getConfigFloat(ConfigKey.ERC_TIME_DL_CONFIG_DOUBLE);
                            float interval = (hours <= 0.0F ? 1.0F : hours) * 60.0F * 60.0F * 1000.0F;
                            long lastTime = getLongPref("last_time_dl_db_config");
                            // Math.abs makes a stored time ahead of the clock count by its
                            // distance too; a stored time of 0 always counts as due.
                            needDownload = !(lastTime > 0L && !(Math.abs(System.currentTimeMillis() - lastTime) >= interval));
                        }
                        if (needDownload) {
                            String configUrl;
                            // On a test device, the is_test_config flag selects combineKeys with
                            // true and is_use_local_config leaves the value null, so nothing
                            // downloads. Any other device uses combineKeys with false.
                            if (SecretUtils.obtain().checkTestDevice(getApplicationContext())) {
                                if (getBoolPref("is_test_config")) {
                                    configUrl = SecretUtils.obtain().combineKeys(getApplicationContext(), true);
                                } else if (getBoolPref("is_use_local_config")) {
                                    configUrl = null;
                                } else {
                                    configUrl = SecretUtils.obtain().combineKeys(getApplicationContext(), false);
                                }
                            } else {
                                configUrl = SecretUtils.obtain().combineKeys(getApplicationContext(), false);
                            }
                            if (!TextUtils.isEmpty(configUrl) && MyApplication.isDeviceSupported()
                                    && ConfigFileUtils.downloadFile(configUrl, getFilesDir(), "myDataConfig.json", "dlNewDbConfig")) {
                                // The time and version are recorded only after a successful
                                // download.
                                putLongPref("last_time_dl_db_config", System.currentTimeMillis());
                                if (file.exists()) {
                                    JSONObject object = ConfigFileUtils.readJson(file);
                                    if (object != null) {
                                        // The config version is read from the downloaded JSON and
                                        // stored as a long.
                                        long configVersion = new JsonConfig(object).getLong(ConfigKey.ERC_CONFIG_VERSION_DOUBLE);
                                        putLongPref("db_config_ver", configVersion);
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the temp download folder; any exception counts as absent.
     */
    public boolean hasTmpVideoFile(String fileName) {
        try {
            return new File(this.getTmpVideoDir(), fileName).exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean hasVideoFile(String fileName) {
        try {
            return new File(this.getVideoDir(), fileName).exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Cancels the loader stored under this name in pageLoaders, if there is one.
     */
    public void cancelPageLoad(String videoName) {
        try {
            PageLoader pageLoader = pageLoaders.get(videoName);
            if (pageLoader != null) {
                pageLoader.cancel();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The download goes into the temp folder under the video's file name, sharing pageLoaders with
     * cancelPageLoad.
     */
    public void downloadVideo(VideoEntity video, VideoDownloadListener listener) {
        VideoDownloader.download(getTaskExecutor(), pageLoaders, video.url, getTmpVideoDir(), video.getFileName(),
                video.length, "dlVideo", listener);
    }

    /**
     * Prepends a new photo to photoItems in place. An empty or unloaded list is left alone, so
     * loadPhotoFolder builds it later with the file included.
     */
    public void addPhotoToList(File photo) {
        if (getPhotoCount() > 0) {
            if (!isPremiumUser()) {
                ArrayList<PhotoItem> newList = new ArrayList<>();
                PhotoItem item = new PhotoItem();
                item.file = photo;
                newList.add(item);
                int adIndex = getStartAdIndex();
                final int NUM_ITEM_BEFORE_FIRST_AD = getItemsBeforeFirstAd();
                final int NUM_ITEM_BEFORE_SECOND_AD = getItemsBetweenAds();
                final int NUM_AD_CACHED = getMaxRetry();
                int currentNum;
                boolean shouldAddAd;
                // With a first run of 1 or less, the new photo is followed by an ad at once and
                // the between-ads spacing applies next.
                if (1 >= NUM_ITEM_BEFORE_FIRST_AD) {
                    PhotoItem ad = new PhotoItem();
                    ad.isAd = true;
                    ad.adIndex = adIndex;
                    newList.add(ad);
                    if (++adIndex >= NUM_AD_CACHED) {
                        adIndex = 0;
                    }
                    currentNum = 0;
                    shouldAddAd = true;
                } else {
                    shouldAddAd = false;
                    currentNum = 1;
                }
                // move the existing ads so the spacing continues after the new photo
                int insertIndex = (shouldAddAd ? NUM_ITEM_BEFORE_SECOND_AD : NUM_ITEM_BEFORE_FIRST_AD) - currentNum;
                // Old ads are expected at the first-run position, then every between-ads + 1
                // places. Example with 3 and 4: the new photo leaves an open run of 1, so the ad
                // at 3 moves to 2, and new, p1, p2, ad keeps 3 photos before the first ad; the
                // next ad moves from 8 to 7.
                int adPosition = NUM_ITEM_BEFORE_FIRST_AD;
                if (adPosition < photoItems.size()) {
                    while (adPosition < photoItems.size()) {
                        PhotoItem ad = photoItems.get(adPosition);
                        ad.adIndex = adIndex;
                        if (++adIndex >= NUM_AD_CACHED) {
                            adIndex = 0;
                        }
                        photoItems.remove(adPosition);
                        if (insertIndex > photoItems.size()) {
                            break;
                        }
                        photoItems.add(insertIndex, ad);
                        insertIndex = insertIndex + NUM_ITEM_BEFORE_SECOND_AD + 1;
                        adPosition = adPosition + NUM_ITEM_BEFORE_SECOND_AD + 1;
                        // When no old ad remains but the next target still fits, a new ad is
                        // placed there.
                        if (adPosition >= photoItems.size() && insertIndex <= photoItems.size()) {
                            PhotoItem newAd = new PhotoItem();
                            newAd.isAd = true;
                            newAd.adIndex = adIndex;
                            photoItems.add(insertIndex, newAd);
                            break;
                        }
                    }
                } else if (insertIndex <= photoItems.size()) {
                    // Example: old p1, p2 with a first run of 3 gives p1, p2, ad, and after the
                    // prepend new, p1, p2, ad.
                    PhotoItem newAd = new PhotoItem();
                    newAd.isAd = true;
                    newAd.adIndex = adIndex;
                    photoItems.add(insertIndex, newAd);
                }
                photoItems.addAll(0, newList);
            } else {
                // Premium users get the photo at the front with no ad handling.
                PhotoItem item = new PhotoItem();
                item.file = photo;
                photoItems.add(0, item);
            }
        }
    }

    /**
     * appLoading keeps a second request from starting while one is running; it is cleared by the
     * result callback, by an unsupported device, or by an exception.
     */
    public void requestAutoDownload(String tag) {
        try {
            if (appLoading) {
                return;
            }
            appLoading = true;
            if (!MyApplication.isDeviceSupported()) {
                appLoading = false;
                return;
            }
            this.getRcmManager().checkDlDataRcmPhoto(this, 0, new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean flag) {
                    appLoading = false;
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            appLoading = false;
        }
    }

    public void reloadRcmAlbums() {
        try {
            // Once PhotoRcmLoader has applied its pending list, every album's cached lists and
            // flags are dropped, so albums reload on next use.
            getRcmManager().applyPendingList(new DownloadCallback() {
                @Override
                public void onFinished() {
                    try {
                        if (photoListMap != null) {
                            // Removal goes through the iterator, since removing through the map
                            // during iteration would throw ConcurrentModificationException.
                            Iterator<Integer> it = photoListMap.keySet().iterator();
                            while (it.hasNext()) {
                                Integer albumId = it.next();
                                it.remove();
                                if (videoListMap != null) {
                                    videoListMap.remove(albumId);
                                }
                                if (photoFlagMap != null) {
                                    photoFlagMap.remove(albumId);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the pending list only when it is longer than the current one and keeps the current
     * items in the same order at its front. Example: current A, B and pending A, B, C is taken and
     * returns true; pending A, X, C returns false and stays pending.
     */
    public boolean isRcmListChanged() {
        try {
            ArrayList<VideoRcmItem> pending = pendingRcmList;
            if (pending != null && currentRcmList != null && pending.size() > currentRcmList.size()) {
                for (int i = 0; i < currentRcmList.size(); i++) {
                    if (currentRcmList.get(i).isDifferent(pendingRcmList.get(i))) {
                        return false;
                    }
                }
                currentRcmList = pendingRcmList;
                pendingRcmList = null;
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Two nulls are equal. One null or different sizes are different; otherwise items are compared
     * in order through isDifferent.
     */
    public final boolean isRcmListDifferent(ArrayList<VideoRcmItem> list, ArrayList<VideoRcmItem> other) {
        if (list == null && other == null) {
            return false;
        }
        if (list != null && other != null && list.size() == other.size()) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).isDifferent(other.get(i))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Swaps in the pending list, first dropping every cached video list, banner list and flag
     * except those under key -1, the id getCurrentVideoId reports when the list is empty.
     */
    public void commitPendingRcm() {
        try {
            if (pendingRcmList != null) {
                try {
                    if (videoPageMap != null) {
                        Iterator<Integer> it = videoPageMap.keySet().iterator();
                        while (it.hasNext()) {
                            Integer key = it.next();
                            // Removal goes through the iterator for the same
                            // ConcurrentModificationException reason as in reloadRcmAlbums.
                            if (key != -1) {
                                it.remove();
                                if (videoPageListMap != null) {
                                    videoPageListMap.remove(key);
                                }
                                if (videoFlagMap != null) {
                                    videoFlagMap.remove(key);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                ArrayList<VideoRcmItem> list = currentRcmList = pendingRcmList;
                pendingRcmList = null;
                // An index past the end of the new list goes back to 0.
                if (rcmIndex >= list.size()) {
                    rcmIndex = 0;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a pending list only when nothing is shown yet and the home screen is visible, then
     * tells the home screen the list changed.
     */
    public final void refreshPendingRcm() {
        try {
            ArrayList<VideoRcmItem> list = currentRcmList;
            if ((list == null || list.isEmpty()) && pendingRcmList != null) {
                Fragment f = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
                if (f instanceof HomeFragment) {
                    commitPendingRcm();
                    ((HomeFragment) f).onVideoRcmListChanged();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Album> getVideoSources() {
        return getRcmManager().getLoadedAlbums(this);
    }

    /**
     * Appends the next page of up to 100 photos for an album with the banner pattern continued
     * from the cached banner list's tail; unlike loadMorePhotosAsync, nothing is marked in the
     * database first.
     */
    public void loadMoreAlbumPhotos(final PhotoLoaderCallback cb, Album album) {
        synchronized (this) {
            try {
                videoCallback = cb;
                if (cb != null) cb.setLoading(true);
                getTaskExecutor().executeWithArg(album, new ConfigCallback<Album, PhotoPage>() {
                    @Override
                    public PhotoPage doInBackground(Album arg) {
                        try {
                            Album source = arg == null ? getCurrentAlbum() : arg;
                            BkgDatabase.getInstance(MainActivity.this);
                            final boolean hasRecommendList = !isPremiumUser();
                            final int NUM_ITEM_BEFORE_FIRST_AD = getItemsBeforeFirstAd();
                            final int NUM_ITEM_BEFORE_SECOND_AD = getItemsBetweenAds();
                            final int NUM_AD_CACHED = getMaxRetry();
                            boolean shouldAddAd;
                            int currentNum;
                            ArrayList<ImageItem> adList;
                            int adIndex;
                            ImageItem addFirstRcmAd;
                            // Same tail scan as the other photo loaders, restarting the index at 0
                            // after a full run.
                            if (hasRecommendList && videoListMap != null) {
                                adList = videoListMap.get(source.id);
                                if (adList != null && !adList.isEmpty()) {
                                    currentNum = 0;
                                    adIndex = 0;
                                    for (int i = adList.size() - 1; i >= 0; i--) {
                                        if (adList.get(i).isBanner) {
                                            adIndex = adList.get(i).bannerIndex + 1;
                                            if (adIndex >= NUM_AD_CACHED) {
                                                adIndex = 0;
                                            }
                                            break;
                                        }
                                        if (++currentNum >= NUM_ITEM_BEFORE_SECOND_AD) {
                                            adIndex = 0;
                                            break;
                                        }
                                    }
                                    shouldAddAd = adList.size() > NUM_ITEM_BEFORE_FIRST_AD;
                                    if ((shouldAddAd && currentNum >= NUM_ITEM_BEFORE_SECOND_AD)
                                            || (!shouldAddAd && currentNum >= NUM_ITEM_BEFORE_FIRST_AD)) {
                                        addFirstRcmAd = new ImageItem();
                                        addFirstRcmAd.isBanner = true;
                                        addFirstRcmAd.bannerIndex = adIndex;
                                        if (++adIndex >= NUM_AD_CACHED) {
                                            adIndex = 0;
                                        }
                                        shouldAddAd = true;
                                        currentNum = 0;
                                    } else {
                                        addFirstRcmAd = null;
                                    }
                                } else {
                                    addFirstRcmAd = null;
                                    currentNum = 0;
                                    adIndex = 0;
                                    shouldAddAd = false;
                                }
                            } else {
                                adList = null;
                                addFirstRcmAd = null;
                                currentNum = 0;
                                adIndex = 0;
                                shouldAddAd = false;
                            }
                            ArrayList<ImageItem> saveList;
                            if (photoListMap != null) {
                                saveList = photoListMap.get(source.id);
                            } else {
                                saveList = null;
                            }
                            // The offset is the size of the plain list already held for this
                            // album.
                            PhotoPage load = BkgDatabase.PhotoTable.loadDownloadedPage(MainActivity.this, source.id,
                                    source.getDataType(), saveList != null ? saveList.size() : 0, 100,
                                    MyApplication.getMaxTypeHidden(), currentNum, adIndex, shouldAddAd, hasRecommendList,
                                    NUM_ITEM_BEFORE_FIRST_AD, NUM_ITEM_BEFORE_SECOND_AD, NUM_AD_CACHED, addFirstRcmAd);
                            if (load != null) {
                                ArrayList<ImageItem> allList = saveList == null ? new ArrayList<>() : saveList;
                                if (load.items != null && !load.items.isEmpty()) {
                                    allList.addAll(load.items);
                                }
                                if (hasRecommendList) {
                                    if (adList == null) {
                                        adList = new ArrayList<>();
                                    }
                                    if (load.itemsWithBanners != null && !load.itemsWithBanners.isEmpty()) {
                                        adList.addAll(load.itemsWithBanners);
                                    }
                                }
                                putPhotoLists(source.id, allList, adList);
                                putPhotoFlag(source.id, load.reachedEnd);
                                return load;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    public void onPostExecute(PhotoPage list) {
                        try {
                            if (videoCallback != null) {
                                videoCallback.onPageLoaded(list == null ? null
                                        : (list.itemsWithBanners != null && !list.itemsWithBanners.isEmpty() ? list.itemsWithBanners : list.items));
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
                if (cb != null) {
                    cb.onPageLoaded(null);
                }
            }
        }
    }

    public final RcmHelper getRcmHelper() {
        if (rcmHelper == null) {
            rcmHelper = new RcmHelper();
        }
        return rcmHelper;
    }

    /**
     * Starts one fetch of video recommendation data through RcmHelper, which calls back into the
     * four hooks below; a result of true starts another round.
     */
    public void startVideoDownload(String tag) {
        try {
            if (rcmFetching) {
                return;
            }
            rcmFetching = true;
            // A reset clears both recommendation caches and noMoreRcm; without a reset, noMoreRcm
            // ends the call at once.
            if (rcmReset) {
                rcmJsonCache = null;
                rcmListCache = null;
                rcmReset = false;
                noMoreRcm = false;
            } else if (noMoreRcm) {
                rcmFetching = false;
                return;
            }
            if (!MyApplication.isDeviceSupported()) {
                rcmFetching = false;
                return;
            }
            // Start time for the elapsed time logged in onVideoDownloadDone.
            rcmStartTime = System.currentTimeMillis();
            getRcmHelper().start(new VideoRecommendCallback<VideoRcmItem>() {
                @Override
                public boolean saveData(VideoRcmResult videoRcmResult) {
                    return saveVideoRcmData(videoRcmResult);
                }

                @Override
                public ArrayList<VideoRcmItem> selectItems(String tag) {
                    return selectVideosToDownload(tag);
                }

                @Override
                public boolean onDownloadFinished(int totalReq, int currentDownloaded, String tag, String errorMessage) {
                    return onVideoDownloadDone(totalReq, currentDownloaded, tag, errorMessage);
                }

                @Override
                public VideoRcmResult loadData(VideoRcmItem item) {
                    return loadLocalVideo(item);
                }
            }, tag, new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean needMore) {
                    // Pending changes are applied first, then the flag is cleared so the follow-up
                    // round below is not blocked.
                    refreshPendingRcm();
                    rcmFetching = false;
                    if (needMore != null) {
                        try {
                            if (needMore) {
                                startVideoDownload("needDLMore");
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            rcmFetching = false;
        }
    }

    /**
     * Rebuilds the recommendation list and stores it as pending when it differs from the shown
     * one. Returns true only when the new list has exactly two items and nothing was pending
     * before; that value goes back to RcmHelper.
     */
    public boolean onVideoDownloadDone(int totalReq, int current, String tag, String errorMessage) {
        boolean reset = false;
        try {
            ArrayList<VideoRcmItem> nextRcm = buildVideoRcmList();
            if (isRcmListDifferent(currentRcmList, nextRcm)) {
                reset = nextRcm.size() == 2 && (pendingRcmList == null || pendingRcmList.isEmpty());
                pendingRcmList = nextRcm;
            } else {
                reset = false;
            }
            // A positive count logs the count, total, tag, any error and the elapsed time;
            // otherwise only the error and elapsed time.
            if (current > 0) {
                Analytics.logEvent(new AnalyticsEvent("TimeDLDataVideoRcm", "DataS:" + current + "/" + totalReq + tag
                        + (TextUtils.isEmpty(errorMessage) ? "" : "_Err" + errorMessage) + "-t:" + ConfigFileUtils.formatElapsed(rcmStartTime)));
            } else {
                Analytics.logEvent(new AnalyticsEvent("TimeDLDataVideoRcm", "DataF:" + errorMessage + "-t:" + ConfigFileUtils.formatElapsed(rcmStartTime)));
            }
            return reset;
        } catch (Throwable e) {
            e.printStackTrace();
            return reset;
        }
    }

    /**
     * Never null: an empty list comes back when the temp-disable check is on, when nothing is
     * configured, or on an exception.
     */
    public final ArrayList<VideoRcmItem> buildVideoRcmList() {
        ArrayList<VideoRcmItem> rcmList = new ArrayList<>();
        try {
            if (!isTmpDisabled()) {
                ArrayList<VideoRcmItem> items = loadVideoRcmList();
                if (items != null && !items.isEmpty()) {
                    for (VideoRcmItem item : items) {
                        int loadedVer = getVideoLoadedVersion(item);
                        // Only items with a usable loaded version are kept, each as a clone
                        // carrying that version, so the cached config items stay unchanged.
                        if (loadedVer != -1) {
                            VideoRcmItem tmp = item.clone();
                            tmp.loadedVersion = loadedVer;
                            rcmList.add(tmp);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return rcmList;
    }

    /**
     * Returns the newest version fully stored for this item, or -1 when none is. Example: latest
     * 5, stored current 3 marked loaded, database max 3: the stored current becomes 4 and 3 is
     * returned. The next call finds 4 not loaded and returns 3 again.
     */
    public final int getVideoLoadedVersion(VideoRcmItem item) {
        try {
            int currentVer = getIntPref(item.key + "_videoRcmCurrentVer");
            if (getBoolPref(item.key + "_videoRcmIsLoadedVer_" + currentVer, false)) {
                int latestVer = item.latestVersion;
                // A loaded current version at or above the latest returns the latest directly.
                if (currentVer >= latestVer) {
                    return latestVer;
                }
                BkgDatabase.getInstance(this);
                // When the database already holds the latest version, the preferences are brought
                // up to date and the latest is returned.
                int dbVer = BkgDatabase.VideoTable.getMaxVerData(item.id);
                if (dbVer >= item.latestVersion) {
                    putPrefs(new IntParam(item.key + "_videoRcmCurrentVer", dbVer),
                            new BoolPref(item.key + "_videoRcmIsLoadedVer_" + currentVer, true),
                            new BoolPref(item.key + "_videoRcmIsLoadedVer_" + dbVer, true));
                    return item.latestVersion;
                }
                putIntPref(item.key + "_videoRcmCurrentVer", dbVer + 1);
                return currentVer;
            }
            // current version not loaded yet, fall back to the previous one
            if (currentVer > 0) {
                return currentVer - 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Writes one version's actions into the video table inside one transaction, starting after the
     * rows already stored for that version, so a partly stored version resumes where it stopped.
     * Returns whether the version is complete.
     */
    public boolean saveVideoRcmData(VideoRcmResult result) {
        boolean done = false;
        int lastVer;
        int total;
        int current;
        try {
            lastVer = getIntPref(result.getKey() + "_videoRcmCurrentVer");
            total = result.getActions().length();
            BkgDatabase.getInstance(this);
            // Rows already stored for this version and album; with all of them present no writing
            // happens.
            current = BkgDatabase.VideoTable.countVideos(lastVer, result.getId());
        } catch (Throwable e) {
            e.printStackTrace();
            return done;
        }
        if (current >= total) {
            done = true;
        } else {
            try {
                try {
                    HashMap<String, String> urlMap = null;
                    // Maps index strings to values from urlInfo; items then refer to them through
                    // u and uT. Example: "u": 2 looks up the key "2".
                    if (result.getUrlInfo() != null) {
                        try {
                            urlMap = new HashMap<>();
                            Iterator<String> paths = result.getUrlInfo().keys();
                            while (paths.hasNext()) {
                                String key = paths.next();
                                urlMap.put(key, result.getUrlInfo().optString(key));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    boolean hasChangeData = urlMap != null && !urlMap.isEmpty();
                    boolean addAction = result.hasUpdate();
                    int type = result.getTypeData();
                    // An Exception inside the loop skips setTransactionSuccessful, so
                    // endTransaction rolls the whole batch back and done stays false.
                    BkgDatabase.getDatabaseInstance().beginTransaction();
                    SQLiteStatement insertVideo = BkgDatabase.VideoTable.compileInsert();
                    SQLiteStatement typeUrlUpdate = null;
                    SQLiteStatement serverUpdate = null;
                    SQLiteStatement serverAndTypeUpdate = null;
                    SQLiteStatement typeUpdate = null;
                    SQLiteStatement rowUpdate = null;
                    for (; current < total; current++) {
                        JSONObject jo = result.getActions().getJSONObject(current);
                        VideoEntity vr = new VideoEntity();
                        vr.idDb = jo.optInt("db");
                        vr.verData = jo.optInt("v");
                        // Updates are sorted by which fields the action carries: typeData with s
                        // and t, typeData with s only, typeData with t only, typeData alone, or
                        // neither. Each case uses its own statement, compiled on first use.
                        if (addAction && jo.optBoolean("isUpdate")) {
                            if (jo.has("typeData")) {
                                vr.typeUrl = jo.optInt("typeData");
                                if (jo.has("s")) {
                                    vr.server = jo.optString("s");
                                    vr.serverThumb = jo.optString("sT");
                                    if (TextUtils.isEmpty(vr.serverThumb)) {
                                        vr.serverThumb = vr.server;
                                    }
                                    if (jo.has("t")) {
                                        vr.type = jo.optInt("t", 1);
                                        if (serverAndTypeUpdate == null) {
                                            serverAndTypeUpdate = BkgDatabase.VideoTable.compileUpdateServerFields(result.getId());
                                        }
                                        BkgDatabase.VideoTable.updateServerAndType(vr, serverAndTypeUpdate);
                                        continue;
                                    }
                                    if (serverUpdate == null) {
                                        serverUpdate = BkgDatabase.VideoTable.compileUpdateServer(result.getId());
                                    }
                                    BkgDatabase.VideoTable.updateServerThumb(vr, serverUpdate);
                                    continue;
                                }
                                if (jo.has("t")) {
                                    vr.type = jo.optInt("t", 1);
                                    if (typeUrlUpdate == null) {
                                        typeUrlUpdate = BkgDatabase.VideoTable.compileUpdateUrlType(result.getId());
                                    }
                                    BkgDatabase.VideoTable.updateType(vr, typeUrlUpdate);
                                    continue;
                                }
                                if (typeUpdate == null) {
                                    typeUpdate = BkgDatabase.VideoTable.compileUpdateTypeUrl(result.getId());
                                }
                                BkgDatabase.VideoTable.updateTypeUrl(vr, typeUpdate);
                                continue;
                            }
                            // An update without typeData changes the type and version data of the
                            // row.
                            vr.type = jo.optInt("t", 1);
                            if (rowUpdate == null) {
                                rowUpdate = BkgDatabase.VideoTable.compileUpdateType(result.getId());
                            }
                            BkgDatabase.VideoTable.updateRowVerData(vr, rowUpdate);
                        } else {
                            // items without typeData keep the type of the previous item
                            int itemType;
                            if (!jo.has("typeData") || (itemType = jo.optInt("typeData", -1)) == -1) {
                                itemType = type;
                            }
                            // Inserts take the album id from the result and the remaining fields
                            // from the action; p falls back to the db id, and an empty thumbnail
                            // server falls back to the main server.
                            vr.idAlbum = result.getId();
                            vr.typeUrl = itemType;
                            vr.idData = jo.optString("id");
                            vr.type = jo.optInt("t", 1);
                            vr.width = jo.optInt("w");
                            vr.height = jo.optInt("h");
                            vr.length = jo.optInt("l");
                            vr.duration = jo.optInt("d");
                            vr.indexData = jo.has("p") ? jo.optInt("p") : vr.idDb;
                            vr.server = jo.optString("s");
                            vr.name = jo.optString("n");
                            vr.extension = jo.optString("e");
                            vr.serverThumb = jo.optString("sT");
                            if (TextUtils.isEmpty(vr.serverThumb)) {
                                vr.serverThumb = vr.server;
                            }
                            vr.nameThumb = jo.optString("nT");
                            vr.extensionThumb = jo.optString("eT");
                            // URLs are filled only when urlInfo produced entries; an index missing
                            // from the map leaves the URL null.
                            if (hasChangeData) {
                                int uIndex = jo.optInt("u", -1);
                                if (uIndex != -1) {
                                    vr.url = urlMap.get(String.valueOf(uIndex));
                                }
                                int thumbIndex = jo.optInt("uT", -1);
                                if (thumbIndex != -1) {
                                    vr.urlThumb = urlMap.get(String.valueOf(thumbIndex));
                                }
                            }
                            BkgDatabase.VideoTable.insertVideo(vr, insertVideo);
                            type = itemType;
                        }
                    }
                    BkgDatabase.getDatabaseInstance().setTransactionSuccessful();
                    done = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    BkgDatabase.getDatabaseInstance().endTransaction();
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return done;
            }
        }
        // After an Exception the loaded flag is written as false and the file still deleted; any
        // other Throwable returned earlier without either step.
        try {
            putBoolPref(result.getKey() + "_videoRcmIsLoadedVer_" + lastVer, done);
            if (result.getFile() != null) {
                result.getFile().delete();
            }
            return done;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return done;
    }

    /**
     * Picks items whose loaded version is not yet the latest, up to a limit, for RcmHelper to
     * fetch. Returns null and clears rcmFetching when there is nothing to fetch.
     */
    public ArrayList<VideoRcmItem> selectVideosToDownload(String tag) {
        try {
            ArrayList<VideoRcmItem> rcmList = loadVideoRcmList();
            if (rcmList != null && !rcmList.isEmpty()) {
                int maxRcmCount;
                // The limit is 1 while nothing is shown and nothing is pending, otherwise the
                // configured count with a floor of 1.
                if (getVideoRcmList().size() <= 0) {
                    ArrayList<VideoRcmItem> pending = pendingRcmList;
                    if (pending == null || pending.isEmpty()) {
                        maxRcmCount = 1;
                    } else {
                        maxRcmCount = Math.max(getConfigInt(ConfigKey.ERC_MAX_DL_RCM_AT_ONCE_INT), 1);
                    }
                } else {
                    maxRcmCount = Math.max(getConfigInt(ConfigKey.ERC_MAX_DL_RCM_AT_ONCE_INT), 1);
                }
                ArrayList<VideoRcmItem> rcmToDLList = null;
                int currentRcmCount = 0;
                for (VideoRcmItem item : rcmList) {
                    int currentRcmVer = getVideoLoadedVersion(item);
                    if (currentRcmCount < maxRcmCount && currentRcmVer != item.latestVersion) {
                        item.clone().loadedVersion = currentRcmVer;
                        if (rcmToDLList == null) {
                            rcmToDLList = new ArrayList<>();
                        }
                        rcmToDLList.add(item);
                        currentRcmCount++;
                    }
                }
                // An empty selection sets noMoreRcm, which stops further fetch rounds until a
                // reset.
                noMoreRcm = rcmToDLList == null || rcmToDLList.isEmpty();
                if (rcmToDLList != null && !rcmToDLList.isEmpty()) {
                    return rcmToDLList;
                }
                rcmFetching = false;
                return null;
            }
            rcmFetching = false;
            return null;
        } catch (Throwable e) {
            e.printStackTrace();
            noMoreRcm = false;
            return null;
        }
    }

    /**
     * Supplies the JSON for an item's current version: from the stored file when it was marked
     * downloaded, otherwise by downloading from that version's links in order until one gives a
     * non-empty actionAdd array. Returns null when none does.
     */
    public VideoRcmResult loadLocalVideo(VideoRcmItem item) {
        try {
            int currentVer = getIntPref(item.key + "_videoRcmCurrentVer");
            File filesDir = getFilesDir();
            // The file name is the item key followed by the version number.
            String fileName = item.key + currentVer + ".json";
            File jsonFile = new File(filesDir, fileName);
            // A file marked downloaded but lacking actions gives null here without a new download.
            if (getBoolPref(item.key + "_videoRcmIsDLedVer_" + currentVer) && jsonFile.exists()) {
                JSONObject jo;
                try {
                    jo = ConfigFileUtils.readJson(jsonFile);
                } catch (Throwable e) {
                    e.printStackTrace();
                    jo = null;
                }
                if (jo != null) {
                    JSONArray actionList = jo.optJSONArray("actionAdd");
                    if (actionList != null && actionList.length() > 0) {
                        return new VideoRcmResult(item.key, item.id, actionList, jo.optJSONObject("urlInfo"),
                                jo.optBoolean("hasUpdate"), jo.optInt("typeData"), "rff", currentVer, jsonFile);
                    }
                }
            } else {
                // The mark is cleared and any partial file deleted before downloading, so a failed
                // attempt never counts as downloaded.
                putBoolPref(item.key + "_videoRcmIsDLedVer_" + currentVer, false);
                if (jsonFile.exists()) {
                    jsonFile.delete();
                }
                HashMap<Integer, ArrayList<VideoFileInfo>> allLinks = item.dataLinks;
                if (allLinks != null) {
                    ArrayList<VideoFileInfo> urls = allLinks.get(currentVer);
                    if (urls != null && !urls.isEmpty()) {
                        for (VideoFileInfo u : urls) {
                            if (!TextUtils.isEmpty(u.path)) {
                                // After a download, the file is parsed; only a non-empty actionAdd
                                // array sets the mark and returns.
                                if (downloadVideoRcmFile(u, filesDir, fileName)) {
                                    if (jsonFile.exists()) {
                                        JSONObject jo;
                                        try {
                                            jo = ConfigFileUtils.readJson(jsonFile);
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                            jo = null;
                                        }
                                        if (jo != null) {
                                            JSONArray actionList = jo.optJSONArray("actionAdd");
                                            if (actionList != null && actionList.length() > 0) {
                                                putBoolPref(item.key + "_videoRcmIsDLedVer_" + currentVer, true);
                                                return new VideoRcmResult(item.key, item.id, actionList, jo.optJSONObject("urlInfo"),
                                                        jo.optBoolean("hasUpdate"), jo.optInt("typeData"), u.name, currentVer, jsonFile);
                                            }
                                        }
                                    }
                                } else if (jsonFile.exists()) {
                                    jsonFile.delete();
                                }
                                // Reached after a failed download or a file without actions; the
                                // next link is tried after logging.
                                Analytics.logEvent(new AnalyticsEvent("DLDataVideoRcm", "F:" + u.name + "-id:" + item.id + "-v:" + currentVer));
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The banner list is preferred when it has entries; otherwise the plain list or null.
     */
    public ArrayList<ImageItem> getCurrentAlbumPhotos() {
        HashMap<Integer, ArrayList<ImageItem>> map = videoListMap;
        if (map != null) {
            ArrayList<ImageItem> subList = map.get(getRcmManager().getCurrentAlbumId(this));
            if (subList != null && !subList.isEmpty()) {
                return subList;
            }
        }
        HashMap<Integer, ArrayList<ImageItem>> photoMap = photoListMap;
        return photoMap == null ? null : photoMap.get(getRcmManager().getCurrentAlbumId(this));
    }

    /**
     * Built on first use; buildVideoRcmList never returns null, so callers can read its size.
     */
    public ArrayList<VideoRcmItem> getVideoRcmList() {
        if (currentRcmList == null) {
            currentRcmList = buildVideoRcmList();
        }
        return currentRcmList;
    }

    /**
     * The index goes back to 0 when out of range; an empty list gives null, as does any exception.
     */
    public VideoRcmItem getCurrentVideoItem() {
        try {
            if (rcmIndex >= this.getVideoRcmList().size()) {
                rcmIndex = 0;
            }
            if (!currentRcmList.isEmpty()) {
                return currentRcmList.get(rcmIndex);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns -1 when the list is empty or an exception occurs.
     */
    public int getCurrentVideoId() {
        try {
            if (rcmIndex >= this.getVideoRcmList().size()) {
                rcmIndex = 0;
            }
            if (!currentRcmList.isEmpty()) {
                return currentRcmList.get(rcmIndex).id;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * A serverIndex of -1 uses the decrypted path alone; otherwise getUrlPrefix supplies the
     * start. The checksum goes to downloadFileChecked along with the folder and file name.
     */
    public final boolean downloadVideoRcmFile(VideoFileInfo info, File dir, String fileName) {
        try {
            String rootUrl = info.serverIndex == -1 ? "" : getUrlPrefix(info.serverIndex);
            return ConfigFileUtils.downloadFileChecked(rootUrl + SecretUtils.obtain().decrypt(getApplicationContext(), info.path),
                    info.checksum, dir, fileName, "dlDataVideoRcm");
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * An empty cached value makes it read the config again; the result is never null.
     */
    public final String getRcmJsonData() {
        if (TextUtils.isEmpty(rcmJsonCache)) {
            try {
                rcmJsonCache = getConfigString(ConfigKey.ERC_ENC_DATA_VIDEO_RCM_JS_ARR);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        String json = rcmJsonCache;
        return json == null ? "" : json;
    }

    /**
     * Parses the config array once into rcmListCache, keeping valid items whose login threshold is
     * met and whose hidden type is allowed. An empty or missing config leaves the cache null, so a
     * later call parses again.
     */
    public final ArrayList<VideoRcmItem> loadVideoRcmList() {
        try {
            if (rcmListCache == null) {
                String json = getRcmJsonData();
                if (!TextUtils.isEmpty(json)) {
                    JSONArray jsonArray = new JSONArray(json);
                    if (jsonArray.length() > 0) {
                        // The stored login count plus one is compared. Example: stored 2 gives 3,
                        // so an item needing 4 logins is left out until a later start.
                        int totalLoginCount = getIntPref("pref_count_login") + 1;
                        rcmListCache = new ArrayList<>();
                        for (int c = 0; c < jsonArray.length(); c++) {
                            VideoRcmItem r = null;
                            try {
                                r = new VideoRcmItem(jsonArray.getJSONObject(c));
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            if (r != null && r.isValid()) {
                                int minLogin = r.minLoginCount;
                                if (minLogin <= 0 || minLogin <= totalLoginCount) {
                                    // An item with a positive hidden type is dropped only when the
                                    // allowed maximum is also positive and lower.
                                    if (r.typeHidden > 0) {
                                        int maxTypeHidden = MyApplication.getMaxTypeHidden();
                                        if (maxTypeHidden > 0 && r.typeHidden > maxTypeHidden) {
                                            continue;
                                        }
                                    }
                                    rcmListCache.add(r);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return rcmListCache;
    }

    /**
     * The config switch chooses a random index; otherwise 1. initRcmState calls this only with
     * more than one item, so index 1 exists there.
     */
    public void pickRandomRcmIndex() {
        if (getConfigBool(ConfigKey.ERC_IS_RANDOM_RCM_BOOL)) {
            if ((rcmIndex = new Random().nextInt(currentRcmList.size())) >= currentRcmList.size()) {
                rcmIndex = 0;
            }
            // Index 0 is replaced by 1 while total downloads are below the first-ad count.
            if (rcmIndex == 0 && getTotalDownloaded() < getItemsBeforeFirstAd()) {
                rcmIndex = 1;
            }
        } else {
            rcmIndex = 1;
        }
    }

    /**
     * Read from preferences once; a failed read counts as 0.
     */
    public int getTotalDownloaded() {
        if (this.totalDownloadedCache == -1) {
            try {
                this.totalDownloadedCache = getIntPref("videoRcm_total_downloaded");
            } catch (Throwable e) {
                e.printStackTrace();
                this.totalDownloadedCache = 0;
            }
        }
        return this.totalDownloadedCache;
    }

    /**
     * Premium downloads raise both stored totals. The getters run before the increments, so each
     * cache is loaded from preferences first and never raised from the -1 marker.
     */
    public void recordDownload(boolean byPremium) {
        if (byPremium) {
            putPrefs(new IntParam("videoRcm_total_downloaded", this.getTotalDownloaded() + 1),
                    new IntParam("videoRcm_total_save_by_premium", this.getTotalSavedByPremium() + 1));
            totalSavedCache++;
        } else {
            putIntPref("videoRcm_total_downloaded", this.getTotalDownloaded() + 1);
        }
        totalDownloadedCache++;
    }

    public int getTotalSavedByPremium() {
        if (this.totalSavedCache == -1) {
            try {
                this.totalSavedCache = getIntPref("videoRcm_total_save_by_premium");
            } catch (Throwable e) {
                e.printStackTrace();
                this.totalSavedCache = 0;
            }
        }
        return this.totalSavedCache;
    }

    public ArrayList<VideoRcmItem> getVideoRcmList(String unused) {
        return getVideoRcmList();
    }

    /**
     * Writes JPEG at quality 100; the stream is closed by try-with-resources, and any failure
     * returns false.
     */
    public final boolean saveBitmap(Bitmap bitmap, String path) {
        try (FileOutputStream stream = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Copies in 3072-byte chunks; both streams are closed by try-with-resources, including the one
     * passed in.
     */
    public final boolean saveStream(InputStream stream, String path) {
        try (InputStream input = stream; OutputStream output = new FileOutputStream(path)) {
            byte[] buffer = new byte[3072];
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    break;
                }
                output.write(buffer, 0, read);
            }
            output.flush();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Cached count of the album's undownloaded photos. A cached 0 counts as missing, so an album
     * with nothing left is counted in the database on every call.
     */
    public final int getAvailableCount(Album album) {
        HashMap<Integer, Integer> map = videoCountMap;
        int count = 0;
        if (map != null && !map.isEmpty()) {
            Integer cached = videoCountMap.get(album.id);
            if (cached != null) {
                count = cached;
            }
        }
        if (count == 0) {
            try {
                BkgDatabase.getInstance(this);
                count = BkgDatabase.PhotoTable.countUndownloaded(album.id, album.getDataType(), MyApplication.getMaxTypeHidden());
                if (videoCountMap == null) {
                    videoCountMap = new HashMap<>();
                }
                videoCountMap.put(album.id, count);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * The quota comes from the cache, then the preference, then the album's daily count. A
     * positive quota is capped by the available photos minus the saved quota. Example: quota 20,
     * 50 available, 40 saved gives 10.
     */
    public int getMaxDownloadCount(Album album) {
        HashMap<Integer, Integer> map = downloadedCountMap;
        Integer cached;
        int count;
        if (map != null && !map.isEmpty() && (cached = downloadedCountMap.get(album.id)) != null) {
            count = cached;
        } else {
            count = -1;
        }
        if (count == -1) {
            try {
                count = getIntPref(album.getDownloadCountKey(), -1);
                if (count == -1) {
                    count = album.dailyCount;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only a positive quota is capped and written back, but the cache entry is stored
            // either way.
            if (count > 0) {
                // never more than the photos that are still available
                int available = getAvailableCount(album);
                int saved = getSavedCount(album);
                if (saved > 0) {
                    available -= saved;
                    if (count > available) {
                        count = available;
                    }
                } else if (count > available) {
                    count = available;
                }
                putIntPref(album.getDownloadCountKey(), count);
            }
            if (downloadedCountMap == null) {
                downloadedCountMap = new HashMap<>();
            }
            downloadedCountMap.put(album.id, count);
        }
        return count;
    }

    /**
     * The saved quota comes from the cache, then the preference, then the album's default, which
     * is written back when positive; a positive value is capped by the available count.
     */
    public int getSavedCount(Album album) {
        HashMap<Integer, Integer> map = savedCountMap;
        Integer cached;
        int count;
        if (map != null && !map.isEmpty() && (cached = savedCountMap.get(album.id)) != null) {
            count = cached;
        } else {
            count = -1;
        }
        if (count == -1) {
            try {
                count = getIntPref(album.getSavedCountKey(), -1);
                if (count == -1) {
                    count = album.defaultSavedCount;
                    if (count > 0) {
                        putIntPref(album.getSavedCountKey(), count);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (count > 0) {
                int available = getAvailableCount(album);
                if (count > available) {
                    count = available;
                }
            }
            if (savedCountMap == null) {
                savedCountMap = new HashMap<>();
            }
            savedCountMap.put(album.id, count);
        }
        return count;
    }

    /**
     * Takes a number of photos off the current album's available count and off either the saved or
     * the download quota. Example: 50 available, quota 10, count 4 gives 46 and 6.
     */
    public final void updateDownloadCount(int count, boolean fromSaved) {
        Album album = getCurrentAlbum();
        int available = getAvailableCount(album) - count;
        if (videoCountMap == null) {
            videoCountMap = new HashMap<>();
        }
        videoCountMap.put(album.id, available);
        if (fromSaved) {
            int remaining = getSavedCount(album) - count;
            putIntPref(album.getSavedCountKey(), remaining);
            if (savedCountMap == null) {
                savedCountMap = new HashMap<>();
            }
            savedCountMap.put(album.id, remaining);
        } else {
            int remaining = getMaxDownloadCount(album) - count;
            putIntPref(album.getDownloadCountKey(), remaining);
            if (downloadedCountMap == null) {
                downloadedCountMap = new HashMap<>();
            }
            downloadedCountMap.put(album.id, remaining);
        }
    }

    /**
     * When the interval has passed, each album's download quota grows by its daily count, up to
     * maxCount when that is positive, and is capped by the available photos minus the saved quota.
     * Returns whether the current album's quota changed.
     */
    public boolean updateDailyQuota() {
        Album current = getCurrentAlbum();
        boolean due = isDailyUpdateDue();
        boolean currentChanged = false;
        if (due) {
            for (Album album : getVideoSources()) {
                int quota = getMaxDownloadCount(album);
                int maxCount = album.maxCount;
                // A quota already at or above a positive maxCount is not grown; a negative one
                // starts from 0. Example: quota 3, daily 5, max 6 gives 8, capped to 6.
                if (maxCount <= 0 || quota < maxCount) {
                    if (quota < 0) {
                        quota = 0;
                    }
                    int dailyCount = album.dailyCount;
                    if (dailyCount > 0) {
                        quota += dailyCount;
                        if (maxCount > 0 && quota > maxCount) {
                            quota = maxCount;
                        }
                    }
                }
                if (quota > 0) {
                    int available = getAvailableCount(album);
                    int saved = getSavedCount(album);
                    if (saved > 0) {
                        available -= saved;
                        if (quota > available) {
                            quota = available;
                        }
                    } else if (quota > available) {
                        quota = available;
                    }
                    // Written only when the result differs from the current quota.
                    if (quota != getMaxDownloadCount(album)) {
                        putIntPref(album.getDownloadCountKey(), quota);
                        if (downloadedCountMap == null) {
                            downloadedCountMap = new HashMap<>();
                        }
                        downloadedCountMap.put(album.id, quota);
                        if (album.id == current.id) {
                            currentChanged = true;
                        }
                    }
                }
            }
            // The time and run counter are recorded whenever the update was due, even if nothing
            // changed.
            putPrefs(new LongPref("pref_last_time_update_dl_daily", System.currentTimeMillis()),
                    new IntParam("pref_count_update_dl_daily", getIntPref("pref_count_update_dl_daily") + 1));
        }
        return currentChanged;
    }

    /**
     * The interval is configured in hours; when not positive, 1.08E07 ms is used, which is three
     * hours.
     */
    public final boolean isDailyUpdateDue() {
        long lastTime = getLongPref("pref_last_time_update_dl_daily");
        float interval = getConfigFloat(ConfigKey.ERC_INTERVAL_TIME_DL_DAILY_INT) * 60.0F * 60.0F * 1000.0F;
        float effectiveInterval = interval <= 0.0F ? 1.08E07F : interval;
        return System.currentTimeMillis() - lastTime > effectiveInterval;
    }

    /**
     * Same as showPhotoFragment with the same arguments.
     */
    public synchronized void showFragment(int position, HomeState h) {
        showPhotoFragment(position, h);
    }

    /**
     * Keeps the visible home screen's state for showHomeFromState; any other fragment leaves the
     * old value.
     */
    public final void saveHomeState() {
        try {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
            if (f != null && f instanceof HomeFragment) {
                homeState = ((HomeFragment) f).currentHomeState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A pending load checks recommendCallback or videoPageCallback before delivering, so results
     * for the page being left are dropped.
     */
    public final void clearCurrentPage() {
        recommendCallback = null;
        videoPageCallback = null;
    }

    /**
     * Created on first use and recreated after releaseResources.
     */
    public final PhotoRcmLoader getRcmManager() {
        if (rcmManager == null) {
            rcmManager = new PhotoRcmLoader();
        }
        return rcmManager;
    }

    public final AppRcmManager getAppRcmManager() {
        if (appRcmManager == null) {
            appRcmManager = new AppRcmManager();
        }
        return appRcmManager;
    }

    /**
     * Nothing happens when no callback is registered.
     */
    public final void notifyRecommendLoading(boolean loading) {
        PhotoLoaderCallback callback = this.recommendCallback;
        if (callback != null) {
            callback.setLoading(loading);
        }
    }

    /**
     * Persists the state and shows the success toast only when turning it on.
     */
    public final void setLiveWallpaperActive(boolean active) {
        try {
            this.liveWallpaperActive = active;
            putBoolPref("live_wp_vwp_is_active", active);
            if (active) {
                showToast(getString(R.string.load_photo_success));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
