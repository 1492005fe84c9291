/*
 * Runs the launch screen: after a short delay it loads app configuration either from the remote
 * config service or from a downloaded JSON file saved as myDataConfig.json, picks one source by
 * version number or by comparing fields, and turns the chosen values into ad settings, feature
 * flags and stored preferences. Control usually flows loadConfigOnStart, then fetchFirebaseConfig
 * or downloadConfigFile, then applyConfigByVersion and applyConfigSource; when those return false
 * it goes on to loadConfigFromDb, onNetworkChecked and finally openMainActivity. The configHandled
 * flag is shared by the fetch callback and a 15-second timeout runnable on one handler, so for
 * each fetch attempt only one of them applies a config. A true result along the apply chain means
 * the flow was handed off or halted: a download was started, a dialog was shown, or the activity
 * was finished.
 */
package td368.apps.bkgonline.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import apps.bkgonline.AdConfigManager;
import apps.bkgonline.AdIdProvider;
import apps.bkgonline.Album;
import apps.bkgonline.Analytics;
import apps.bkgonline.AnalyticsEvent;
import apps.bkgonline.BannerAdActivity;
import apps.bkgonline.BoolPref;
import com.google.android.gms.tasks.OnCompleteListener;
import apps.bkgonline.ConfigCallback;
import apps.bkgonline.ConfigFileUtils;
import apps.bkgonline.ConfigKey;
import apps.bkgonline.ConfigReader;
import apps.bkgonline.ConfigSettings;
import com.google.android.gms.tasks.Task;
import apps.bkgonline.CustomDialog;
import apps.bkgonline.FloatSetting;
import apps.bkgonline.IntParam;
import apps.bkgonline.JsonConfig;
import apps.bkgonline.NetworkChecker;
import apps.bkgonline.PhotoRcmLoader;
import apps.bkgonline.PrefEntry;
import apps.bkgonline.R;
import apps.bkgonline.RemoteConfig;
import apps.bkgonline.RemoteConfigSource;
import apps.bkgonline.ResultCallback;
import apps.bkgonline.StoreDialog;
import apps.bkgonline.StringSetting;
import td368.apps.bkgonline.app.MyApplication;
import td368.apps.bkgonline.secrets.SecretUtils;
import td368.apps.bkgonline.views.LoadingBall;

/**
 * Splash screen that decides which configuration to apply before the main screen opens. All of its
 * callbacks run through the single handler field, and onDestroy clears that handler.
 */
public class SplashActivity extends BannerAdActivity {
    /**
     * Delay in milliseconds before the first config load and before the no-network dialog appears.
     */
    public final int splashDelayMs = 500;

    /**
     * Created lazily by getNetworkChecker. setupAds and the isReady polling must share this one
     * instance.
     */
    public NetworkChecker networkChecker = null;

    /**
     * Holds the result of setupAds in applyConfigSource. While it is false, onNetworkChecked opens
     * the main screen without waiting for ads.
     */
    public boolean adConfigApplied = false;
    /**
     * Counts the 200 ms polls made by scheduleRetry. checkConfigReady stops polling once this
     * count reaches 10.
     */
    public int retryCount = 0;
    /**
     * Posted by scheduleRetry. It is kept in a field so onDestroy can remove it by identity.
     */
    public Runnable retryRunnable = () -> checkConfigReady();

    /**
     * Fallback for when the remote fetch has not answered within getFetchTimeout. It claims
     * configHandled first, so a late fetch completion skips applying. It then downloads the config
     * file without forcing the download and without a second remote attempt.
     */
    public Runnable fetchTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!configHandled) {
                configHandled = true;
                String encConfigUrl = SecretUtils.obtain().combineKeys(getBannerActivity(), false);
                downloadConfigFile(encConfigUrl, false, false);
                Analytics.logEvent(new AnalyticsEvent("Actions", "FetchRemoteConfigLocal"));
            }
        }
    };
    /**
     * Runs every delayed step on the thread that created the activity. onDestroy clears everything
     * posted to it.
     */
    public Handler handler = new Handler();
    /**
     * Set by whichever of the timeout runnable or applyFirebaseConfigNow runs first.
     * startConfigFetch resets it before each new attempt.
     */
    public boolean configHandled = false;

    /**
     * Tells the base class that no ads are allowed on this screen.
     */
    @Override
    public boolean isAdAllowed() { return false; }

    @Override
    public String getAdUnitId() { return "SplashActivity"; }

    /**
     * Time in milliseconds, 15 seconds, that the remote fetch gets before fetchTimeoutRunnable
     * switches to the file download.
     */
    public final long getFetchTimeout() {
        return 15000L;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity. In that case no layout or
        // handler work is started.
        if (isFinishing()) return;

        // When checkRestart reports true, setup stops here and no config load is scheduled.
        if (checkRestart(0L, true)) {
            return;
        }
        setContentView(R.layout.activity_splash);

        // checkBlacklist stores this flag when the device id matches a blacklist entry and recheck
        // is off. A flagged device logs an event and closes before any config is loaded.
        final boolean isBlackList = getBoolPref("isBlackList");
        if (isBlackList) {
            Analytics.logEvent("RO_" + MyApplication.getAndroidDeviceId() + "_" + MyApplication.getUserCountry());
            finish();
            return;
        }
        LoadingBall v = findViewById(R.id.loading);
        v.animateBall(1);

        // Only the delayed load is scheduled here. Everything else runs from handler callbacks
        // afterwards.
        scheduleConfigLoad();
    }

    public final void scheduleConfigLoad() {
        try {
            // After splashDelayMs (500 ms) the load starts through runConfigLoadOnStart. onDestroy
            // removes this callback if the activity closes first.
            handler.postDelayed(() -> runConfigLoadOnStart(), splashDelayMs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by initRemoteConfig. Other methods call initRemoteConfig first whenever they find this
     * still null.
     */
    public RemoteConfig remoteConfig;
    /**
     * Gets the remote config singleton, then picks its minimum fetch interval and loads defaults
     * from R.xml.default_config. Callers need this before fetchFirebaseConfig or any
     * RemoteConfigSource is built.
     */
    public final void initRemoteConfig() {
        remoteConfig = RemoteConfig.getInstance();
        boolean tmpDis = false;
        try {
            // A value already stored for ERC_TMP_DIS_BOOL takes priority. Only when none is stored
            // are the remote config's cached values consulted.
            if (hasConfig(ConfigKey.ERC_TMP_DIS_BOOL)) {
                tmpDis = getConfigBool(ConfigKey.ERC_TMP_DIS_BOOL);
            } else if (3L >= remoteConfig.getLong(ConfigKey.ERC_TMP_VER_INT.key)) {
                if (remoteConfig.getBoolean(ConfigKey.ERC_TMP_DIS_BOOL.key)) {
                    tmpDis = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With tmpDis set, the minimum fetch interval is 0, so every fetch goes to the server.
        // Otherwise cached values are reused for up to 3600 seconds.
        ConfigSettings configSettings = new ConfigSettings.Builder().setMinimumFetchInterval(!tmpDis ? 3600L : 0L).build();
        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(R.xml.default_config);
    }

    /**
     * First config load after the splash delay. Test devices can divert to a test file or a local
     * file; other devices start a remote fetch guarded by the timeout. Any exception skips config
     * and goes straight to loadConfigFromDb.
     */
    public final void loadConfigOnStart() {
        try {
            // read config

            if (SecretUtils.obtain().checkTestDevice(getBannerActivity())) {
                // The test URL is downloaded with force set. Setting checkLocalBeforeDLDb to true
                // makes a missing file fall back to a remote fetch.
                if (getBoolPref("is_test_config")) {
                    String encConfigUrl = SecretUtils.obtain().combineKeys(getBannerActivity(), true);
                    downloadConfigFile(encConfigUrl, true, true);
                    return;
                } else if (getBoolPref("is_use_local_config")) {
                    // A null URL means downloadConfigFile never downloads. It only reads an
                    // existing myDataConfig.json and falls back to a remote fetch when the file is
                    // absent.
                    downloadConfigFile(null, true, true);
                    return;
                }
            }

            // Must run before fetchFirebaseConfig or applyFirebaseConfigNow, because both of them
            // read remoteConfig.
            initRemoteConfig();
            if (MyApplication.isDeviceSupported()) {
                // The timeout is posted before the fetch starts. Whichever finishes first sets
                // configHandled and wins.
                handler.postDelayed(fetchTimeoutRunnable, getFetchTimeout());
                fetchFirebaseConfig();
            } else {
                // When isDeviceSupported is false, no fetch is tried. Whatever values remote
                // config already holds are applied at once, and a version-0 result may still start
                // a file download.
                applyFirebaseConfigNow(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            loadConfigFromDb();
        }
    }

    /**
     * Retry entry point used by the network dialog and on return from Wi-Fi settings. It repeats
     * the test-device checks and the fetch, but does not call initRemoteConfig.
     */
    public final void startConfigFetch() {
        // Cleared so that the new timeout runnable and the new fetch completion can apply a config
        // again.
        configHandled = false;
        if (MyApplication.isDeviceSupported()) {
            // debug options on test devices: test config or local config
            if (SecretUtils.obtain().checkTestDevice(getBannerActivity())) {
                if (getBoolPref("is_test_config")) {
                    String encConfigUrl = SecretUtils.obtain().combineKeys(getBannerActivity(), true);
                    downloadConfigFile(encConfigUrl, true, true);
                    return;
                } else if (getBoolPref("is_use_local_config")) {
                    downloadConfigFile(null, true, true);
                    return;
                }
            }
            handler.postDelayed(fetchTimeoutRunnable, getFetchTimeout());
            fetchFirebaseConfig();
        } else {
            // When isDeviceSupported is false, the no-network dialog is shown after the same 500
            // ms delay instead of fetching.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    createNetworkDialog();
                }
            }, splashDelayMs);
        }
    }
    /**
     * Created once and reused by createNetworkDialog. onDestroy dismisses it and clears the field.
     */
    public Dialog networkDialog;

    /**
     * Shows the no-network dialog. Both of its buttons dismiss it and lead back to
     * startConfigFetch, either directly or after Wi-Fi settings return.
     */
    public final void createNetworkDialog() {
        try {
            // Only on first creation is the settings button given its listener. Because the dialog
            // instance is reused, that listener stays attached across later shows.
            if (networkDialog == null) {
                networkDialog = new CustomDialog(SplashActivity.this, R.layout.dialog_request_network, false);
                View btnSetting = networkDialog.findViewById(R.id.btnOpenSetting);
                btnSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            networkDialog.dismiss();
                            // Request code 12368 is matched in onActivityResult, which restarts
                            // the fetch whatever result the settings screen returns.
                            startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 12368);
                            Analytics.logEvent(new AnalyticsEvent("Actions", "RequestNetworkOpenSetting"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // The retry listener is set again on every call. This is harmless, because
            // setOnClickListener replaces any earlier listener.
            View btnRetry = networkDialog.findViewById(R.id.btnRetry);
            btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        networkDialog.dismiss();
                        startConfigFetch();
                        Analytics.logEvent(new AnalyticsEvent("Actions", "RequestNetworkRetry"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            networkDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Wi-Fi settings request started by the dialog restarts the config fetch.
        if (requestCode == 12368) {
            startConfigFetch();
        }
    }

    /**
     * Starts fetchAndActivate. Passing the activity to addOnCompleteListener scopes the listener
     * to the activity's lifecycle, as the Tasks API defines.
     */
    public final void fetchFirebaseConfig() {
        try {
            remoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    try {
                        // A successful fetch only adds an analytics event. Values are applied
                        // whether or not the fetch succeeded, so a failed fetch falls back to
                        // previously activated values or defaults.
                        if (task.isSuccessful()) {
                            Analytics.logEvent(new AnalyticsEvent("Actions", "FetchRemoteConfigService"));
                        }
                        // Skipped when the timeout runnable has already claimed the config and
                        // started a file download.
                        if (!configHandled) {
                            applyFirebaseConfigNow(true);
                            Analytics.logEvent("GetConfigFromFb");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An exception in logging or applying still gets one more attempt to
                        // apply, unless configHandled was already set.
                        if (!configHandled) {
                            applyFirebaseConfigNow(true);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // If the fetch could not even start, for example because remoteConfig was never set
            // up, the current values are applied directly.
            applyFirebaseConfigNow(true);
        }
    }

    /**
     * Applies the current remote config values. The checkLocalConfig flag lets a result where both
     * versions are 0 trigger a file download; downloadConfigFile passes false here so that a
     * missing file cannot start another download in a loop.
     */
    public final void applyFirebaseConfigNow(boolean checkLocalConfig) {
        try {
            // Set before anything else so that the timeout runnable and any late fetch completion
            // both back off.
            configHandled = true;
            // The timeout is removed here. Without this, it would still fire 15 seconds later, but
            // it would do nothing because configHandled is already true.
            handler.removeCallbacks(fetchTimeoutRunnable);
            RemoteConfigSource readerFb = new RemoteConfigSource(remoteConfig);
            // A true result means a download, a dialog or a finish took over the flow, so the
            // normal continuation is skipped.
            if (applyConfigByVersion(readerFb, true, checkLocalConfig)) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when nothing took over the flow or when an exception occurred. The splash then
        // moves on to the data check and the main screen.
        loadConfigFromDb();
    }

    private void runConfigLoadOnStart() {
        loadConfigOnStart();
    }

    /**
     * Final step before leaving the splash. It asks the loader whether the recommended-photo data
     * is in place and passes the answer to onNetworkChecked. Every failure path passes true.
     */
    public void loadConfigFromDb() {
        try {
            ArrayList<Album> listAlbum = getConfigLoader().getAlbumList(this);
            // With no albums, the data check is skipped and true is passed on.
            if (listAlbum == null || listAlbum.isEmpty()) { onNetworkChecked(true); return; }

            if (!MyApplication.isDeviceSupported()) { onNetworkChecked(true); return; }
            getConfigLoader().checkDlDataRcmPhoto(this, 0, new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean aBoolean) {
                    // true is passed when the callback returns null or false. A true result from
                    // the check becomes false here.
                    onNetworkChecked(aBoolean == null || !aBoolean);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            onNetworkChecked(true);
        }
    }

    /**
     * Decides between the no-network dialog, opening the main screen and waiting for ads. When
     * updated is true, the first data version must already be loaded, or the dialog appears.
     */
    public final void onNetworkChecked(boolean updated) {
        try {
            // If the required data has never been loaded and the check did not succeed, the app
            // cannot continue without network. The dialog's retry restarts the whole fetch.
            if (updated && !getBoolPref("dataPhotoId0Ver_isLoadedVer_0")) {
                createNetworkDialog();
                return;
            }
            // Daily counters are advanced here, once per run that gets past the data check, before
            // the main screen can open.
            updateDailyCounters();
            if (!MyApplication.isDeviceSupported()) {
                createNetworkDialog();
                return;
            }

            // If setupAds reported false there is nothing to wait for. Otherwise the main screen
            // opens as soon as the network checker is ready.
            if (!adConfigApplied || getNetworkChecker().isReady(this)) {
                openMainActivity();
                return;
            }
            // Ads were set up but are not ready yet, so polling starts at 200 ms steps.
            scheduleRetry();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call adds one to retryCount before posting. If posting fails, the main screen opens
     * rather than leaving the splash stuck.
     */
    public final void scheduleRetry() {
        try {
            retryCount++;
            handler.postDelayed(retryRunnable, 200);
        } catch (Throwable e) {
            e.printStackTrace();
            // Fallback so that an error in scheduling never leaves the user stuck on the splash
            // screen.
            openMainActivity();
        }
    }

    // Waits for the ad setup to be ready, giving up after 10 retries
    private void checkConfigReady() {
        try {
            if (isFinishing()) {
                return;
            }
            // retryCount reaches 10 after ten 200 ms polls, about 2 seconds. At that point the
            // main screen opens even if the checker is still not ready.
            if (!getNetworkChecker().isReady(this) && retryCount < 10) {
                scheduleRetry();
            } else {
                openMainActivity();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts MainActivity and finishes the splash, so back navigation does not return here.
     */
    public final void openMainActivity() {
        try {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (handler != null) {
                handler.removeCallbacks(fetchTimeoutRunnable);
                handler.removeCallbacks(retryRunnable);
                // Passing null removes every pending callback and message, including the splash
                // delay and the dialog runnable, which were posted as anonymous lambdas and could
                // not be removed by reference.
                handler.removeCallbacksAndMessages(null);
            }
            // The dialog is dismissed so it does not outlive the activity window.
            if (networkDialog != null && networkDialog.isShowing()) {
                networkDialog.dismiss();
                networkDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses between the remote config and the downloaded file by a version number, with ties
     * going to remote config. A true result means the flow was handed off. readerDefaultIsFb says
     * which source readerDefault is; the other source's version comes from the stored pref.
     */
    public final boolean applyConfigByVersion(ConfigReader readerDefault, boolean readerDefaultIsFb, boolean checkLocalConfig) {
        boolean result = false;
        try {
            if (readerDefaultIsFb) {
                // The remote version is stored as fb_config_ver so that a later file load can
                // compare against it without fetching again.
                long configVerFb = readerDefault.getLong(ConfigKey.ERC_CONFIG_VERSION_DOUBLE);
                putLongPref("fb_config_ver", configVerFb);
                long configVerDl = getLongPref("db_config_ver", 0L);

                // Neither source carries a version. If allowed, the file is downloaded (not
                // forced) and its onPostExecute decides again. Otherwise applyConfigFallback
                // compares individual fields.
                if (configVerFb == 0 && configVerDl == 0) {
                    if (checkLocalConfig) {
                        String encConfigUrl = SecretUtils.obtain().combineKeys(getBannerActivity(), false);
                        downloadConfigFile(encConfigUrl, false, true);
                        return true;
                    } else {
                        result = applyConfigFallback(readerDefault, true);
                    }
                } else if (configVerFb >= configVerDl) {
                    result = applyConfigSource(readerDefault, "Fb", configVerFb + "-" + configVerDl);
                } else {
                    // The file is newer, for example file 7 against remote 5. Its saved copy is
                    // read from disk, and remote config is used instead if that copy is missing or
                    // unreadable.
                    ConfigReader readerDl = readLocalConfig();
                    if (readerDl != null) {
                        result = applyConfigSource(readerDl, "DbDLFb", configVerDl + "-" + configVerFb);
                    } else {
                        result = applyConfigSource(readerDefault, "FbDbNull", configVerFb + "-" + configVerDl);
                    }
                }
            } else {
                // File path: the file's version is stored as db_config_ver for later comparison
                // against a remote fetch.
                long configVerDl = readerDefault.getLong(ConfigKey.ERC_CONFIG_VERSION_DOUBLE);
                putLongPref("db_config_ver", configVerDl);
                long configVerFb = getLongPref("fb_config_ver", 0L);
                // Both versions 0 on the file path: field-by-field comparison against remote
                // config decides.
                if (configVerFb == 0 && configVerDl == 0) {
                    result = applyConfigFallback(readerDefault, false);
                } else if (configVerDl > configVerFb) {
                    result = applyConfigSource(readerDefault, "DbDLDb", configVerDl + "-" + configVerFb);
                } else {
                    // Needed on paths that reach here without loadConfigOnStart having set up
                    // remote config, such as the test-config download.
                    if (remoteConfig == null) initRemoteConfig();
                    RemoteConfigSource readerFb = new RemoteConfigSource(remoteConfig);
                    result = applyConfigSource(readerFb, "FbDLDb", configVerFb + "-" + configVerDl);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Used when both sources report version 0. It builds the other source's reader, lets
     * selectConfigSource choose by comparing fields, and applies the result. The tag is FbOldData
     * when the chosen reader is remote config and DbOldData when it is the file.
     */
    public final boolean applyConfigFallback(ConfigReader readerDefault, boolean readerDefaultIsFb) {
        boolean result = false;
        try {
            ConfigReader readerAlt = null;
            if (readerDefaultIsFb) {
                readerAlt = readLocalConfig();
            } else {
                if (remoteConfig == null) initRemoteConfig();
                readerAlt = new RemoteConfigSource(remoteConfig);
            }
            // One-element arrays act as out-parameters so that selectConfigSource can return a
            // reader plus a flag and a label.
            boolean[] chooseAlt = new boolean[1];
            String[] useLabel = new String[1];
            ConfigReader finalReader = selectConfigSource(readerDefault, readerAlt, readerDefaultIsFb, chooseAlt, useLabel);
            result = applyConfigSource(finalReader, chooseAlt[0] ? "FbOldData" : "DbOldData", useLabel[0]);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the saved myDataConfig.json from app files. It returns null when the file is absent or
     * cannot be parsed, and callers treat null as "no file config".
     */
    public final ConfigReader readLocalConfig() {
        try {
            File dir = getFilesDir();
            File ff = new File(dir, "myDataConfig.json");
            if (ff.exists()) {
                JSONObject dataJson = ConfigFileUtils.readJson(ff);
                return new JsonConfig(dataJson);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Applies one config source. It first runs three checks that can halt the flow by returning
     * true: a device verification entry, a replacement package, and installs outside the store.
     * Otherwise it derives every setting, updates AdConfigManager and other singletons at once,
     * writes all prefs in one batch, then runs the blacklist check. A false return lets the caller
     * continue to loadConfigFromDb.
     */
    public final boolean applyConfigSource(ConfigReader readerDefault, String tag, String extra) {
        try {
            // Logs which source was chosen, for example ConfigFb, with the compared versions as
            // the extra value.
            Analytics.logEvent("Config" + tag, new AnalyticsEvent("OtherActions", extra));
            // Check verify device
            String encVerifyStr = readerDefault.getString(ConfigKey.ERC_ENC_VERIFY_JS);
            // The verify entry is a JSON object with id, key, pos and first. An empty id applies
            // to every device, and a non-empty id applies only to a matching Android device id.
            if (!TextUtils.isEmpty(encVerifyStr)) {
                try {
                    JSONObject json = new JSONObject(encVerifyStr);
                    String deviceVerify = json.optString("id");
                    if (TextUtils.isEmpty(deviceVerify) || MyApplication.getAndroidDeviceId().equals(deviceVerify)) {
                        String encVerifyKey = json.optString("key");
                        if (!TextUtils.isEmpty(encVerifyKey)) {
                            int posEnc = json.optInt("pos", -1);
                            String encFirstStr = json.optString("first");
                            // When SecretUtils reports true, nothing is applied and no screen
                            // follows. The splash stays as it is.
                            if (SecretUtils.obtain().isDecryptedEmpty(getBannerActivity(), encVerifyKey, posEnc, encFirstStr)) {
                                return true;
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Any non-empty package name shows the store dialog and stops here, before any setting
            // is applied.
            String newPackage = readerDefault.getString(ConfigKey.ERC_NEW_PACKAGE);
            if (!TextUtils.isEmpty(newPackage)) {
                openStoreForPackage(newPackage);
                return true;
            }

            final boolean installFromStore = isInstalledFromStore();
            // An install not coming from the store is blocked unless the config allows unknown
            // sources. Dismissing the message opens the store page for this app, using the web
            // page if no store app handles the market link, and then finishes.
            if (!installFromStore && !readerDefault.getBool(ConfigKey.ERC_ALLOW_INSTALL_UNKNOWN_SOURCE_BOOL)) {
                showMessageDialog(getString(R.string.msg_need_install_from_store),false, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        Analytics.logEvent("UnknownSourceRqIFGg");
                        try {
                            Uri url = Uri.parse("market://details?id=" + getPackageName());
                            Intent intent = new Intent(Intent.ACTION_VIEW, url);
                            try {
                                startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName());
                                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finish();
                    }
                });
                return true;
            } else {
                // Every value derived below is collected here and written in one putPrefs call
                // near the end.
                List<PrefEntry> listAdParams = new ArrayList<>();

                int verAppNew = readerDefault.getInt(ConfigKey.ERC_REAL_VER_APP_INT);
                listAdParams.add(new IntParam(ConfigKey.ERC_REAL_VER_APP_INT, verAppNew));

                int verCodeEnable = readerDefault.getInt(ConfigKey.ERC_VER_CODE_ENABLE_ALL_FUNC_INT);
                // A missing first-install version counts as 3, the same number as the hard-coded
                // verCode below.
                int verFirstCode = getIntPref("version_code_first_install", 0);
                if (verFirstCode == 0) {
                    verFirstCode = 3;
                }
                // All functions are enabled when the first-install version is below the configured
                // threshold. For example, threshold 4 with no stored value gives 3 < 4, which is
                // true. A threshold of 0 never enables them.
                boolean enableAllFunc = verFirstCode < verCodeEnable;
                listAdParams.add(new BoolPref("is_enable_all_function", enableAllFunc));
                // Hard-coded local version number that is compared against ERC_TMP_VER_INT.
                int verCode = 3;

                // isTmpDis is true when the config's ERC_TMP_VER_INT is 3 or lower. The
                // combination isTmpDis && curTmp drives many overrides below and is what gets
                // stored under ERC_TMP_DIS_BOOL.
                boolean isTmpDis = verCode >= readerDefault.getInt(ConfigKey.ERC_TMP_VER_INT);
                boolean curTmp = readerDefault.getBool(ConfigKey.ERC_TMP_DIS_BOOL);
                listAdParams.add(new BoolPref(ConfigKey.ERC_TMP_DIS_BOOL, isTmpDis && curTmp));

                String listBannerAd = readerDefault.getString(ConfigKey.ERC_LIST_BANNER_AD_JS_ARR);
                listAdParams.add(new StringSetting(ConfigKey.ERC_LIST_BANNER_AD_JS_ARR, listBannerAd));
                String listInterAd = readerDefault.getString(ConfigKey.ERC_LIST_INTERS_AD_JS_ARR);
                listAdParams.add(new StringSetting(ConfigKey.ERC_LIST_INTERS_AD_JS_ARR, listInterAd));
                String listRewardAd = readerDefault.getString(ConfigKey.ERC_LIST_REWARD_AD_JS_ARR);
                listAdParams.add(new StringSetting(ConfigKey.ERC_LIST_REWARD_AD_JS_ARR, listRewardAd));
                String listNativeAd = readerDefault.getString(ConfigKey.ERC_LIST_NATIVE_AD_JS_ARR);
                listAdParams.add(new StringSetting(ConfigKey.ERC_LIST_NATIVE_AD_JS_ARR, listNativeAd));

                // The boolean result decides whether onNetworkChecked waits for the network
                // checker. The first flag is true for installs that did not come from the store.
                adConfigApplied = getNetworkChecker().setupAds(this, !installFromStore, isTmpDis && curTmp, listInterAd, listRewardAd, listNativeAd, listBannerAd);

                boolean isHidden = readerDefault.getBool(ConfigKey.ERC_IS_HIDDEN_BOOL);
                // Enabling all functions always overrides the hidden flag, both in prefs and in
                // MyApplication.
                if (enableAllFunc) isHidden = false;
                listAdParams.add(new BoolPref(ConfigKey.ERC_IS_HIDDEN_BOOL, isHidden));

                MyApplication.setHiddenFlag(isHidden);

                int verNew = readerDefault.getInt(ConfigKey.ERC_VER_APP_INT);
                listAdParams.add(new IntParam(ConfigKey.ERC_VER_APP_INT, verNew));

                int verRequire = readerDefault.getInt(ConfigKey.ERC_REQUIRE_VER_APP_INT);
                listAdParams.add(new IntParam(ConfigKey.ERC_REQUIRE_VER_APP_INT, verRequire));

                // Each count below is pushed to AdConfigManager right away and also queued for
                // prefs. The singleton therefore reflects the new config even if the later batch
                // write fails.
                int countShowFullAd = readerDefault.getInt(ConfigKey.ERC_NUM_SHOW_FULL_AD_INT);
                AdConfigManager.getInstance().setNumShowFullAd(countShowFullAd);
                listAdParams.add(new IntParam(ConfigKey.ERC_NUM_SHOW_FULL_AD_INT, countShowFullAd));

                int countShowDl = readerDefault.getInt(ConfigKey.ERC_NUM_SHOW_AD_DL_INT);
                AdConfigManager.getInstance().setNumShowAdDl(countShowDl);
                listAdParams.add(new IntParam(ConfigKey.ERC_NUM_SHOW_AD_DL_INT, countShowDl));

                int countShowBh = readerDefault.getInt(ConfigKey.ERC_NUM_SHOW_AD_BH_INT);
                AdConfigManager.getInstance().setNumShowAdBh(countShowBh);
                listAdParams.add(new IntParam(ConfigKey.ERC_NUM_SHOW_AD_BH_INT, countShowBh));

                int countShowVBh = readerDefault.getInt(ConfigKey.ERC_NUM_VIEW_TO_SHOW_AD_BH_INT);
                AdConfigManager.getInstance().setNumViewToShowAdBh(countShowVBh);
                listAdParams.add(new IntParam(ConfigKey.ERC_NUM_VIEW_TO_SHOW_AD_BH_INT, countShowVBh));

                int countSkip = readerDefault.getInt(ConfigKey.ERC_NUM_SKIP_AD_INT);
                AdConfigManager.getInstance().setNumSkipAd(countSkip);
                listAdParams.add(new IntParam(ConfigKey.ERC_NUM_SKIP_AD_INT, countSkip));

                int countNativeAd = readerDefault.getInt(ConfigKey.ERC_NUM_NATIVE_AD_INT);
                AdConfigManager.getInstance().setNumNativeAd(countNativeAd);
                listAdParams.add(new IntParam(ConfigKey.ERC_NUM_NATIVE_AD_INT, countNativeAd));
                int countNativeGrid = readerDefault.getInt(ConfigKey.ERC_NUM_SHOW_NATIVE_GRID_INT);
                AdConfigManager.getInstance().setNumShowNativeGrid(countNativeGrid);
                listAdParams.add(new IntParam(ConfigKey.ERC_NUM_SHOW_NATIVE_GRID_INT, countNativeGrid));
                int preloadNative = readerDefault.getInt(ConfigKey.ERC_NUM_PRELOAD_NATIVE_INT);
                AdConfigManager.getInstance().setNumPreloadNative(preloadNative);
                listAdParams.add(new IntParam(ConfigKey.ERC_NUM_PRELOAD_NATIVE_INT, preloadNative));
                int startIndex = readerDefault.getInt(ConfigKey.ERC_START_INDEX_NATIVE_GRID_INT);
                AdConfigManager.getInstance().setStartIndexNativeGrid(startIndex);
                listAdParams.add(new IntParam(ConfigKey.ERC_START_INDEX_NATIVE_GRID_INT, startIndex));

                // Each ad id is stored only when AdIdProvider reports that it accepted the update.
                String idGgAppId = readerDefault.getString(ConfigKey.ERC_ENC_GG_APP_ID);
                if (AdIdProvider.getInstance().updateAppId(getBannerActivity(), idGgAppId)) {
                    listAdParams.add(new StringSetting(ConfigKey.ERC_ENC_GG_APP_ID, idGgAppId));
                }

                String idGgBanner = readerDefault.getString(ConfigKey.ERC_ENC_GG_BANNER_ID);
                if (AdIdProvider.getInstance().updateBannerId(getBannerActivity(), idGgBanner)) {
                    listAdParams.add(new StringSetting(ConfigKey.ERC_ENC_GG_BANNER_ID, idGgBanner));
                }

                String idGgInters = readerDefault.getString(ConfigKey.ERC_ENC_GG_INTERS_ID);
                if (AdIdProvider.getInstance().updateIntersId(getBannerActivity(), idGgInters)) {
                    listAdParams.add(new StringSetting(ConfigKey.ERC_ENC_GG_INTERS_ID, idGgInters));
                }

                String idGgReward = readerDefault.getString(ConfigKey.ERC_ENC_GG_REWARD_ID);
                if (AdIdProvider.getInstance().updateRewardId(getBannerActivity(), idGgReward)) {
                    listAdParams.add(new StringSetting(ConfigKey.ERC_ENC_GG_REWARD_ID, idGgReward));
                }

                String idGgNative = readerDefault.getString(ConfigKey.ERC_ENC_GG_NATIVE_ID);
                if (AdIdProvider.getInstance().updateNativeId(getBannerActivity(), idGgNative)) {
                    listAdParams.add(new StringSetting(ConfigKey.ERC_ENC_GG_NATIVE_ID, idGgNative));
                }

                String orderInters = readerDefault.getString(ConfigKey.ERC_ORDER_INTERS_AD);
                listAdParams.add(new StringSetting(ConfigKey.ERC_ORDER_INTERS_AD, orderInters));
                String orderReward = readerDefault.getString(ConfigKey.ERC_ORDER_REWARD_AD);
                listAdParams.add(new StringSetting(ConfigKey.ERC_ORDER_REWARD_AD, orderReward));

                int numRefreshBanner = readerDefault.getInt(ConfigKey.ERC_NUM_S_REFRESH_BANNER_INT);
                listAdParams.add(new IntParam(ConfigKey.ERC_NUM_S_REFRESH_BANNER_INT, numRefreshBanner));

                // Session threshold after which disabled ad types may switch back on. Under the
                // combined temp flag it is tripled, for example 5 becomes 15.
                int numDayEnableAllFunc = readerDefault.getInt(ConfigKey.ERC_NUM_DAY_ENABLE_ALL_FUNC_INT);
                if (isTmpDis && curTmp) {
                    numDayEnableAllFunc = 3 * numDayEnableAllFunc;
                }

                String encIdTestDevice = readerDefault.getString(ConfigKey.ERC_ENC_ID_TEST_DEVICE);
                if (SecretUtils.obtain().updateTestDeviceId(getBannerActivity(), encIdTestDevice)) {
                    listAdParams.add(new StringSetting(ConfigKey.ERC_ENC_ID_TEST_DEVICE, encIdTestDevice));
                }

                String listCountryStr = readerDefault.getString(ConfigKey.ERC_COUNTRY_SHOW_HIDDEN);
                listAdParams.add(new StringSetting(ConfigKey.ERC_COUNTRY_SHOW_HIDDEN, listCountryStr));

                // ad functions
                boolean disAllAd = false;
                boolean disIntersDl = false;
                boolean disReward = false;
                boolean disBanner = false;
                boolean disNative = false;
                boolean allowShowAllBanner = readerDefault.getBool(ConfigKey.ERC_IS_SHOW_ALL_BANNER_BOOL);

                // Recommended apps are hidden when the combined temp flag is set or when the
                // config asks for it. Auto-enable logic below may reverse this.
                boolean disShowRcm = isTmpDis && curTmp;
                if (!disShowRcm) {
                    disShowRcm = readerDefault.getBool(ConfigKey.ERC_HIDE_RCM_APP_BOOL);
                }

                // When isTmpDis holds, each disable flag takes curTmp instead of its own config
                // key. So isTmpDis with curTmp false leaves every ad type enabled.
                if (!isTmpDis) {
                    disAllAd = readerDefault.getBool(ConfigKey.ERC_DIS_ALL_INTERS_BOOL);
                } else {
                    disAllAd = curTmp;
                }
                if (!isTmpDis) {
                    disIntersDl = readerDefault.getBool(ConfigKey.ERC_DIS_INTERS_DL_BOOL);
                } else {
                    disIntersDl = curTmp;
                }
                if (!isTmpDis) {
                    disReward = readerDefault.getBool(ConfigKey.ERC_DIS_REWARD_BOOL);
                } else {
                    disReward = curTmp;
                }
                if (!isTmpDis) {
                    disBanner = readerDefault.getBool(ConfigKey.ERC_DIS_BANNER_BOOL);
                } else {
                    disBanner = curTmp;
                }
                if (!isTmpDis) {
                    disNative = readerDefault.getBool(ConfigKey.ERC_DIS_NATIVE_AD_BOOL);
                } else {
                    disNative = curTmp;
                }
                // Under the combined temp flag, showing all banners is switched off. The auto-show
                // check further down can still switch it back on.
                if (allowShowAllBanner) {
                    if (isTmpDis && curTmp) {
                        allowShowAllBanner = false;
                    }
                }

                // session count
                int totalSession = (1 + getIntPref("pref_count_login") + 2 * getIntPref("pref_count_update_data"));
                // totalSession is 1 + login count + twice the data-update count. For example, 3
                // logins and 2 updates give 8. enableAllFunc clears every disable flag outright.
                if (enableAllFunc) {
                    if (!allowShowAllBanner && readerDefault.getBool(ConfigKey.ERC_AUTO_SHOW_ALL_BANNER_BOOL)) {
                        allowShowAllBanner = true;
                    }
                    disShowRcm = false;
                    disAllAd = false;
                    disIntersDl = false;
                    disReward = false;
                    disBanner = false;
                    disNative = false;
                } else if (totalSession >= numDayEnableAllFunc && numDayEnableAllFunc > 0) {
                    // enable all ad functions
                    if (disAllAd) {
                        if (readerDefault.getBool(ConfigKey.ERC_AUTO_ENABLE_INTERS_BOOL)) {
                            disAllAd = false;
                        }
                    }
                    if (disIntersDl) {
                        if (readerDefault.getBool(ConfigKey.ERC_AUTO_ENABLE_INTERS_DL_BOOL)) {
                            disIntersDl = false;
                        }
                    }
                    if (disReward) {
                        if (readerDefault.getBool(ConfigKey.ERC_AUTO_ENABLE_REWARD_BOOL)) {
                            disReward = false;
                        }
                    }
                    if (disBanner) {
                        if (readerDefault.getBool(ConfigKey.ERC_AUTO_ENABLE_BANNER_BOOL)) {
                            disBanner = false;
                        }
                    }
                    if (disNative) {
                        if (readerDefault.getBool(ConfigKey.ERC_AUTO_ENABLE_NATIVE_BOOL)) {
                            disNative = false;
                        }
                    }
                }

                // Runs after every override above, so it can enable all banners even under the
                // combined temp flag once totalSession reaches ERC_NUM_SHOW_ALL_BANNER_INT.
                if (!allowShowAllBanner) {
                    if (readerDefault.getBool(ConfigKey.ERC_AUTO_SHOW_ALL_BANNER_BOOL)) {
                        int startShowSessionCount = readerDefault.getInt(ConfigKey.ERC_NUM_SHOW_ALL_BANNER_INT);
                        if (totalSession >= startShowSessionCount) allowShowAllBanner = true;
                    }
                }

                listAdParams.add(new BoolPref(ConfigKey.ERC_DIS_ALL_INTERS_BOOL, disAllAd));
                AdConfigManager.getInstance().setDisAllInters(disAllAd);
                listAdParams.add(new BoolPref(ConfigKey.ERC_DIS_INTERS_DL_BOOL, disIntersDl));
                AdConfigManager.getInstance().setDisIntersDl(disIntersDl);
                listAdParams.add(new BoolPref(ConfigKey.ERC_DIS_REWARD_BOOL, disReward));
                AdConfigManager.getInstance().setDisReward(disReward);
                listAdParams.add(new BoolPref(ConfigKey.ERC_DIS_BANNER_BOOL, disBanner));
                AdConfigManager.getInstance().setDisBanner(disBanner);
                listAdParams.add(new BoolPref(ConfigKey.ERC_DIS_NATIVE_AD_BOOL, disNative));
                AdConfigManager.getInstance().setDisNativeAd(disNative);
                listAdParams.add(new BoolPref(ConfigKey.ERC_IS_SHOW_ALL_BANNER_BOOL, allowShowAllBanner));
                AdConfigManager.getInstance().setShowAllBanner(allowShowAllBanner);

                boolean disTimeoutDisAds = readerDefault.getBool(ConfigKey.ERC_DIS_TIMEOUT_DIS_AD_BOOL);
                listAdParams.add(new BoolPref(ConfigKey.ERC_DIS_TIMEOUT_DIS_AD_BOOL, disTimeoutDisAds));
                AdConfigManager.getInstance().setDisTimeoutDisAd(disTimeoutDisAds);
                // ad manager config
                int typeGgAdManager = readerDefault.getInt(ConfigKey.ERC_TYPE_GG_AD_MANAGER_INT);
                listAdParams.add(new IntParam(ConfigKey.ERC_TYPE_GG_AD_MANAGER_INT, typeGgAdManager));
                AdConfigManager.getInstance().setTypeGgAdManager(typeGgAdManager);
                int numPreloadGgManager = readerDefault.getInt(ConfigKey.ERC_NUM_PRELOAD_GG_AD_MANAGER_INT);
                listAdParams.add(new IntParam(ConfigKey.ERC_NUM_PRELOAD_GG_AD_MANAGER_INT, numPreloadGgManager));
                AdConfigManager.getInstance().setNumPreloadGgAdManager(numPreloadGgManager);

                // The click config is stored only when hasCachedAdId accepts it. Otherwise the
                // stored value is left unchanged.
                String clickAdConfigJs = readerDefault.getString(ConfigKey.ERC_AD_CLICK_MANAGER_JS);
                if (hasCachedAdId(clickAdConfigJs)) {
                    listAdParams.add(new StringSetting(ConfigKey.ERC_AD_CLICK_MANAGER_JS, clickAdConfigJs));
                }

                // numDayEnableAllFunc is reused here as the recommended-app threshold. Under the
                // combined temp flag it keeps its tripled value; otherwise it is replaced by
                // ERC_NUM_DAY_SHOW_RCM_APP_INT.
                if (disShowRcm) {
                    boolean autoEnableRcm = readerDefault.getBool(ConfigKey.ERC_AUTO_SHOW_RCM_APP_BOOL);
                    if (autoEnableRcm) {
                        numDayEnableAllFunc = isTmpDis && curTmp ? numDayEnableAllFunc : readerDefault.getInt(ConfigKey.ERC_NUM_DAY_SHOW_RCM_APP_INT);
                        // The count must be strictly greater: a threshold of 8 with totalSession 8
                        // keeps the apps hidden, and 9 shows them.
                        if (numDayEnableAllFunc > 0 && totalSession > numDayEnableAllFunc) {
                            disShowRcm = false;
                        }
                    }
                }
                listAdParams.add(new BoolPref(ConfigKey.ERC_HIDE_RCM_APP_BOOL, disShowRcm));

                // -1 means no hidden level. A level is computed only when not all functions are
                // enabled, the hidden flag is set, and the device country is not in the listed
                // countries.
                int maxTypeHidden = -1;
                if (!enableAllFunc && isHidden) {
                    if (!isCountryHidden(listCountryStr)) {
                        maxTypeHidden = 1;
                        // The daily update count drives the hidden level. It is advanced once per
                        // due interval by updateDailyCounters.
                        int totalGetDl = getIntPref("pref_count_update_dl_daily");
                        String typeHiddenStr = readerDefault.getString(ConfigKey.ERC_TYPE_HIDDEN_INFO_JS_ARR);
                        int numDayHidden = readerDefault.getInt(ConfigKey.ERC_NUM_DAY_SHOW_HIDDEN_INT);
                        try {
                            // Without a type list, level 1 stays until the daily count exceeds a
                            // positive ERC_NUM_DAY_SHOW_HIDDEN_INT.
                            if (TextUtils.isEmpty(typeHiddenStr)) {
                                if (totalGetDl > numDayHidden && numDayHidden > 0) {
                                    maxTypeHidden = -1;
                                }
                            } else {
                                JSONArray jsonArray = new JSONArray(typeHiddenStr);
                                // Each entry holds num_day and type. The level becomes the largest
                                // type among reached entries, never below 1. For example, with
                                // entries (2 days, type 2) and (5 days, type 3) and a count of 3,
                                // the level is 2; with a count of 5, both entries are reached and
                                // the level becomes -1. An empty array keeps level 1.
                                if (jsonArray.length() > 0) {
                                    // hidden ends once every entry's day count has been reached
                                    boolean passedAll = true;
                                    for (int ii = 0; ii < jsonArray.length(); ii++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(ii);
                                        int numDayJs = jsonObject.getInt("num_day");
                                        if (totalGetDl >= numDayJs) {
                                            maxTypeHidden = Math.max(maxTypeHidden, jsonObject.getInt("type"));
                                        } else {
                                            passedAll = false;
                                        }
                                    }
                                    if (passedAll) {
                                        maxTypeHidden = -1;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A malformed array falls back to the same day-count rule used when no
                            // list is given.
                            e.printStackTrace();
                            if (totalGetDl > numDayHidden && numDayHidden > 0) {
                                maxTypeHidden = -1;
                            }
                        }
                    }
                }
                // The combined temp flag forces level 1, overriding all of the above, including
                // enabled functions.
                if (isTmpDis && curTmp) {
                    maxTypeHidden = 1;
                }
                listAdParams.add(new IntParam("max_type_hidden", maxTypeHidden));
                MyApplication.setMaxTypeHidden(maxTypeHidden);

                listAdParams.add(new FloatSetting(ConfigKey.ERC_INTERVAL_TIME_DL_DAILY_INT, readerDefault.getFloat(ConfigKey.ERC_INTERVAL_TIME_DL_DAILY_INT)));

                String listAppNotAllowLockScreen = readerDefault.getString(ConfigKey.ERC_LIST_DIS_FUNC_LOCK_SCREEN);
                String listAppNotAllowLockScreenOld = getConfigString(ConfigKey.ERC_LIST_DIS_FUNC_LOCK_SCREEN);
                // A change means the two values differ while at least one is non-empty. Two empty
                // values, null or "", count as unchanged. Only on a change is the new list stored
                // and MyApplication's lock-screen support reset.
                boolean dataChange = !TextUtils.isEmpty(listAppNotAllowLockScreenOld) && !TextUtils.isEmpty(listAppNotAllowLockScreen) && !listAppNotAllowLockScreenOld.equals(listAppNotAllowLockScreen);
                dataChange = dataChange || !TextUtils.isEmpty(listAppNotAllowLockScreen) && TextUtils.isEmpty(listAppNotAllowLockScreenOld);
                dataChange = dataChange || (!TextUtils.isEmpty(listAppNotAllowLockScreenOld) && TextUtils.isEmpty(listAppNotAllowLockScreen));

                if (dataChange) {
                    listAdParams.add(new StringSetting(ConfigKey.ERC_LIST_DIS_FUNC_LOCK_SCREEN, listAppNotAllowLockScreen));
                    MyApplication.resetLockScreenSupport();
                }

                String listDataRcmAppJson = readerDefault.getString(ConfigKey.ERC_ENC_LIST_RCM_APP_JS_ARR);
                String listDataRcmAppJsonOld = getConfigString(ConfigKey.ERC_ENC_LIST_RCM_APP_JS_ARR);
                // A missing list is normalized to "", so clearing it on the server stores "" and
                // counts as a change from a non-empty old value.
                if (TextUtils.isEmpty(listDataRcmAppJson)) {
                    listDataRcmAppJson = "";
                }
                dataChange = !TextUtils.isEmpty(listDataRcmAppJsonOld) && !TextUtils.isEmpty(listDataRcmAppJson) && !listDataRcmAppJsonOld.equals(listDataRcmAppJson);
                dataChange = dataChange || !TextUtils.isEmpty(listDataRcmAppJson) && TextUtils.isEmpty(listDataRcmAppJsonOld);
                dataChange = dataChange || (!TextUtils.isEmpty(listDataRcmAppJsonOld) && TextUtils.isEmpty(listDataRcmAppJson));
                if (dataChange) {
                    listAdParams.add(new StringSetting(ConfigKey.ERC_ENC_LIST_RCM_APP_JS_ARR, listDataRcmAppJson));
                }

                // The review prompt is only ever switched on here: it is queued true when the user
                // has not rated and the combined temp flag is off, and false is never written.
                boolean showRequestReview = (isTmpDis && curTmp) ? false : !getBoolPref("pref_has_rated");
                if (showRequestReview) {
                    listAdParams.add(new BoolPref("pref_is_show_request_review", true));
                }

                String photoRcmInfo = getPhotoRcmInfo();
                String photoRcmInfoNew = readerDefault.getString(ConfigKey.ERC_ENC_URL_PHOTO_RCM_INFO_JS_ARR);
                // Stored and pushed through setPhotoRcmInfo only when the new value is non-empty
                // and differs. An empty new value keeps the current info.
                if (!TextUtils.isEmpty(photoRcmInfoNew) && !photoRcmInfoNew.equals(photoRcmInfo)) {
                    listAdParams.add(new StringSetting(ConfigKey.ERC_ENC_URL_PHOTO_RCM_INFO_JS_ARR, photoRcmInfoNew));
                    setPhotoRcmInfo(photoRcmInfoNew);
                }
                // video rcm js
                listAdParams.add(new StringSetting(ConfigKey.ERC_ENC_DATA_VIDEO_RCM_JS_ARR, readerDefault.getString(ConfigKey.ERC_ENC_DATA_VIDEO_RCM_JS_ARR)));

                String listDataRcmodPhoto = getConfigString(ConfigKey.ERC_ENC_DATA_RCM_PHOTO_JS_ARR);
                // A missing old value becomes "" so equals can be called. A null new value then
                // also counts as different and is stored.
                if (listDataRcmodPhoto == null) listDataRcmodPhoto = "";
                String listDataRcmodPhotoDl = readerDefault.getString(ConfigKey.ERC_ENC_DATA_RCM_PHOTO_JS_ARR);
                if (!listDataRcmodPhoto.equals(listDataRcmodPhotoDl)) {
                    listAdParams.add(new StringSetting(ConfigKey.ERC_ENC_DATA_RCM_PHOTO_JS_ARR, listDataRcmodPhotoDl));
                }

                int maxPhotoOnce = readerDefault.getInt(ConfigKey.ERC_MAX_DL_RCM_AT_ONCE_INT);
                listAdParams.add(new IntParam(ConfigKey.ERC_MAX_DL_RCM_AT_ONCE_INT, maxPhotoOnce));

                String minSdkJs = readerDefault.getString(ConfigKey.ERC_MIN_SDK_JS_ARR);
                // Stored only when present, so an empty value from this source leaves the previous
                // list in place.
                if (!TextUtils.isEmpty(minSdkJs)) {
                    listAdParams.add(new StringSetting(ConfigKey.ERC_MIN_SDK_JS_ARR, minSdkJs));
                }

                listAdParams.add(new BoolPref(ConfigKey.ERC_DIS_IN_APP_REVIEW_BOOL, readerDefault.getBool(ConfigKey.ERC_DIS_IN_APP_REVIEW_BOOL)));
                int timeDelayReview = readerDefault.getInt(ConfigKey.ERC_TIME_DELAY_IN_APP_REVIEW_INT);
                // A zero or negative delay leaves any earlier stored delay unchanged.
                if (timeDelayReview > 0) {
                    listAdParams.add(new IntParam(ConfigKey.ERC_TIME_DELAY_IN_APP_REVIEW_INT, timeDelayReview));
                }

                // random rcm ad
                boolean needActiveRcm = readerDefault.getBool(ConfigKey.ERC_IS_RANDOM_RCM_BOOL);
                if (!needActiveRcm) {
                    if (readerDefault.getBool(ConfigKey.ERC_AUTO_ENABLE_RANDOM_RCM_BOOL)) {
                        int sessionActiveRandom = readerDefault.getInt(ConfigKey.ERC_TIME_ENABLE_RANDOM_RCM_INT);
                        // The threshold is at least 1 and must be strictly passed. For example, a
                        // configured 0 needs totalSession of 2 or more.
                        sessionActiveRandom = Math.max(sessionActiveRandom, 1);
                        if (totalSession > sessionActiveRandom) {
                            needActiveRcm = true;
                        }
                    }
                }
                listAdParams.add(new BoolPref(ConfigKey.ERC_IS_RANDOM_RCM_BOOL, needActiveRcm));
                // interval time save state
                listAdParams.add(new FloatSetting(ConfigKey.ERC_MAX_TIME_SAVE_STATE_DOUBLE, readerDefault.getFloat(ConfigKey.ERC_MAX_TIME_SAVE_STATE_DOUBLE)));
                // interval time download new db
                listAdParams.add(new FloatSetting(ConfigKey.ERC_TIME_DL_CONFIG_DOUBLE, readerDefault.getFloat(ConfigKey.ERC_TIME_DL_CONFIG_DOUBLE)));

                // Every queued value is written at once. An exception anywhere above skips this
                // write, the method returns false, and the caller continues to loadConfigFromDb.
                putPrefs(listAdParams);

                // check black list
                boolean isBlackList = checkBlacklist(readerDefault);
                // The blacklist is checked after the prefs are saved. A match finishes the
                // activity and stops the caller from going on.
                if (isBlackList) return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Chooses between two sources that both report version 0 by comparing fields in a fixed order:
     * the first field that differs decides, and outTag gets that key's name. outIsAlt ends up true
     * exactly when the returned reader is the remote config, and full equality picks remote
     * config.
     */
    public final ConfigReader selectConfigSource(ConfigReader readerDefault, ConfigReader readerAlt, boolean fromFb, boolean[] outIsAlt, String[] outTag) {
        // With no alternative reader, readerDefault is used. The flag is true when that reader is
        // remote config, and the tag notes which source was missing.
        if (readerAlt == null) {
            outIsAlt[0] = fromFb;
            outTag[0] = fromFb ? "DbNull" : "FbNull";
            return readerDefault;
        }

        // Order of comparison: app version, required version, temp version, then the
        // recommended-app, interstitial and recommended-photo strings, and finally the real app
        // version.
        ConfigReader pick = pickNewerConfig(readerDefault, readerAlt, fromFb, outIsAlt, outTag, ConfigKey.ERC_VER_APP_INT, true);
        if (pick != null) return pick;

        pick = pickNewerConfig(readerDefault, readerAlt, fromFb, outIsAlt, outTag, ConfigKey.ERC_REQUIRE_VER_APP_INT, true);
        if (pick != null) return pick;

        pick = pickNewerConfig(readerDefault, readerAlt, fromFb, outIsAlt, outTag, ConfigKey.ERC_TMP_VER_INT, true);
        if (pick != null) return pick;

        pick = pickNewerConfig(readerDefault, readerAlt, fromFb, outIsAlt, outTag, ConfigKey.ERC_ENC_LIST_RCM_APP_JS_ARR, false);
        if (pick != null) return pick;

        pick = pickNewerConfig(readerDefault, readerAlt, fromFb, outIsAlt, outTag, ConfigKey.ERC_LIST_INTERS_AD_JS_ARR, false);
        if (pick != null) return pick;

        pick = pickNewerConfig(readerDefault, readerAlt, fromFb, outIsAlt, outTag, ConfigKey.ERC_ENC_DATA_RCM_PHOTO_JS_ARR, false);
        if (pick != null) return pick;

        pick = pickNewerConfig(readerDefault, readerAlt, fromFb, outIsAlt, outTag, ConfigKey.ERC_REAL_VER_APP_INT, true);
        if (pick != null) return pick;

        // All compared fields are equal, so the remote config reader is returned in both branches.
        outIsAlt[0] = true;
        if (fromFb) {
            outTag[0] = "FbSameValue";
            return readerDefault;
        } else {
            outTag[0] = "DbSameValue";
            return readerAlt;
        }
    }

    /**
     * Compares one key between the two readers, as integers or as strings. It returns null on
     * equality so that the caller can move on to the next key.
     */
    public final ConfigReader pickNewerConfig(ConfigReader readerDefault, ConfigReader readerAlt, boolean fromFb, boolean[] outIsAlt, String[] outTag, ConfigKey key, boolean compareInt) {
        int cmp = compareInt ? readerDefault.compareInt(readerAlt, key) : readerDefault.compareString(readerAlt, key);
        if (cmp == 0) {
            return null;
        }
        outTag[0] = key.key;
        // A result of 1 favors readerDefault, and any other non-zero result favors readerAlt.
        // outIsAlt is set so that it means "remote config chosen" whichever side readerDefault is
        // on.
        if (cmp == 1) {
            outIsAlt[0] = fromFb;
            return readerDefault;
        }
        outIsAlt[0] = !fromFb;
        return readerAlt;
    }

    /**
     * True when more than the configured number of hours has passed since the last daily update.
     */
    public final boolean isDailyUpdateDue() {
        long lastTime = getLongPref("pref_last_time_update_dl_daily");
        float timeCheckUpdate = getConfigFloat(ConfigKey.ERC_INTERVAL_TIME_DL_DAILY_INT) * 60 * 60 * 1000;
        // A zero or negative interval falls back to 3 hours. For example, a configured 1.5 gives
        // 5,400,000 ms, and the elapsed time must exceed it strictly.
        if (timeCheckUpdate <= 0) timeCheckUpdate = 3L * 60 * 60 * 1000;
        return System.currentTimeMillis() - lastTime > timeCheckUpdate;
    }

    /**
     * At most once per due interval, it adds each album's daily count to its download counter,
     * capped at the album's maximum, and advances pref_count_update_dl_daily. It runs from
     * onNetworkChecked.
     */
    public final void updateDailyCounters() {
        try {
            final boolean isTimeUpdateData = isDailyUpdateDue();
            if (!isTimeUpdateData) {
                return;
            }

            // With no albums, one all-zero album is used so the loop body still runs once.
            ArrayList<Album> listAlbum = getConfigLoader().getAlbumList(this);
            if (listAlbum == null || listAlbum.isEmpty()) {
                listAlbum = new ArrayList<>();
                Album defaultAlbumDl = new Album(0, 0, 0);
                listAlbum.add(defaultAlbumDl);
            }
            ArrayList<PrefEntry> needUpdates = new ArrayList<>();
            for (Album dataAlbum : listAlbum) {
                // A missing pref reads as -1 and is treated as 0. Counters already at their cap
                // are skipped, and a maxCount of 0 or less means no cap. Example: old 8, increment
                // 5, max 10 stores 10.
                int oldValue = getIntPref(dataAlbum.getDownloadCountKey(), -1);
                if (dataAlbum.maxCount > 0 && oldValue >= dataAlbum.maxCount) {
                    continue;
                }
                if (oldValue < 0) {
                    oldValue = 0;
                }
                if (dataAlbum.dailyCount > 0) {
                    int total = oldValue + dataAlbum.dailyCount;
                    if (dataAlbum.maxCount > 0) {
                        total = Math.min(dataAlbum.maxCount, total);
                    }
                    needUpdates.add(new IntParam(dataAlbum.getDownloadCountKey(), total));
                }
            }
            // The time is saved before the counters, so a failure in putPrefs does not retry the
            // increment on the next start.
            saveDailyUpdateTime();
            // This counter feeds the hidden-level rules in applyConfigSource as totalGetDl.
            int totalUpdateDl = getIntPref("pref_count_update_dl_daily") + 1;
            needUpdates.add(new IntParam("pref_count_update_dl_daily", totalUpdateDl));
            putPrefs(needUpdates);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Created lazily by getConfigLoader so that loadConfigFromDb and updateDailyCounters share one
     * loader.
     */
    public PhotoRcmLoader configLoader = null;
    public final PhotoRcmLoader getConfigLoader() {
        if (configLoader == null) {
            configLoader = new PhotoRcmLoader();
        }
        return configLoader;
    }

    /**
     * Same path that readLocalConfig and ConfigFileUtils.downloadFile use, so a download replaces
     * the file those readers load.
     */
    public final File getLocalConfigFile() {
        return new File(getFilesDir(), "myDataConfig.json");
    }

    public final void saveDailyUpdateTime() {
        putLongPref("pref_last_time_update_dl_daily", System.currentTimeMillis());
    }

    /**
     * Downloads the config file when needed on the task executor, then reads the saved copy. A
     * saved copy is applied through applyConfigByVersion; when there is none, control goes to
     * remote config. checkLocalBeforeDLDb chooses between a fresh remote fetch and applying
     * current remote values at once.
     */
    public final void downloadConfigFile(final String url, final boolean checkLocalBeforeDLDb, final boolean forceDl) {
        try {
            getTaskExecutor().executeWithArg(url, new ConfigCallback<String, JSONObject>() {
                @Override
                public JSONObject doInBackground(String urlInput) {
                    try {
                        // Download conditions in order: forced, no saved file, stored
                        // ERC_TMP_DIS_BOOL true, or the refresh interval has passed.
                        boolean isDownload = forceDl;
                        File file = getLocalConfigFile();

                        if (!isDownload) {
                            isDownload = !file.exists();
                        }
                        if (!isDownload) {
                            isDownload = getConfigBool(ConfigKey.ERC_TMP_DIS_BOOL);
                        }
                        if (!isDownload) {
                            // Interval in hours, defaulting to 1 when zero or negative. For
                            // example, 2 gives 7,200,000 ms. Math.abs makes a clock set backwards
                            // also count as elapsed.
                            float timeDl = getConfigFloat(ConfigKey.ERC_TIME_DL_CONFIG_DOUBLE);
                            if (timeDl <= 0) timeDl = 1;
                            timeDl = timeDl * 60 * 60 * 1000;
                            long oldTime = getLongPref("last_time_dl_db_config");
                            isDownload = oldTime <= 0 || Math.abs(System.currentTimeMillis() - oldTime) >= timeDl;
                        }
                        // An empty URL, as in the local-config test mode, or isDeviceSupported
                        // being false skips the network. The timestamp is saved only when the
                        // download succeeds.
                        if (isDownload && !TextUtils.isEmpty(urlInput) && MyApplication.isDeviceSupported()) {
                            boolean dlOK = ConfigFileUtils.downloadFile(urlInput, getFilesDir(), "myDataConfig.json", "dlDataConfig");
                            if (dlOK) {
                                putLongPref("last_time_dl_db_config", System.currentTimeMillis());
                            }
                        }
                        // An older saved copy is still returned when the download is skipped or
                        // fails. Only a missing or unreadable file gives null.
                        if (file.exists()) {
                            return ConfigFileUtils.readJson(file);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(JSONObject jsonObject) {
                    try {
                        // null means no usable file config.
                        if (jsonObject == null) {
                            // not found file
                            if (remoteConfig == null) initRemoteConfig();

                            // A new remote fetch with its own timeout is used only when the caller
                            // asked for it and the device check passes.
                            if (checkLocalBeforeDLDb && MyApplication.isDeviceSupported()) {
                                handler.postDelayed(fetchTimeoutRunnable, getFetchTimeout());
                                fetchFirebaseConfig();
                            } else {
                                // Passing false stops applyConfigByVersion from starting another
                                // download when both versions are 0, which would otherwise loop
                                // back here.
                                applyFirebaseConfigNow(false);
                            }
                            return;
                        }
                        Analytics.logEvent("GetConfigFromDb");
                        JsonConfig reader = new JsonConfig(jsonObject);
                        // The file reader is passed with checkLocalConfig false, so it never
                        // triggers a download of its own.
                        if (applyConfigByVersion(reader, false, false)) {
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reached when applying did not take over the flow or when an exception
                    // occurred.
                    loadConfigFromDb();
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final NetworkChecker getNetworkChecker() {
        if (networkChecker == null) {
            networkChecker = new NetworkChecker();
        }
        return networkChecker;
    }

    /**
     * Scans numbered blacklist strings from ERC_BLACKLIST, each a list of device ids joined by
     * '$'. Prefs store which list and which position were last reached, so later runs check only
     * new entries. It returns true and finishes the activity on a match.
     */
    public final boolean checkBlacklist(ConfigReader reader) {
        try {
            int index = getIntPref("index_list_black_list");
            // Indexes start at 1, and a missing stored index reads as no higher than 1.
            index = Math.max(index, 1);
            boolean reCheck = reader.getBool(ConfigKey.ERC_RECHECK_BLACKLIST_BOOL);
            // The loop ends at the first empty list string or at a parse error. Both return false.
            while (true) {
                // read list
                String listBlackDevice = reader.getIndexedString(ConfigKey.ERC_BLACKLIST, "" + index);
                if (TextUtils.isEmpty(listBlackDevice)) {
                    return false;
                }
                try {
                    // The current index is saved before scanning, so the next run resumes from the
                    // last list reached rather than from list 1.
                    putIntPref("index_list_black_list", index);

                    String[] allList = listBlackDevice.split("\\$");

                    boolean blackDevice = false;
                    // Resumes where the previous scan stopped. For example, "a$b$c" fully scanned
                    // saves 3, and if the list later becomes "a$b$c$d", only d is checked.
                    int posLastChecked = getIntPref("posLastChecked" + index, 0);
                    if (posLastChecked < allList.length) {
                        for (; posLastChecked < allList.length; posLastChecked++) {
                            if (allList[posLastChecked].equals(MyApplication.getAndroidDeviceId())) {
                                blackDevice = true;
                                break;
                            }
                        }
                        if (blackDevice) {
                            // The position is not saved on a match, so the same entry matches
                            // again next time. With recheck on, isBlackList is stored false, so
                            // onCreate does not block and this scan runs again.
                            putPrefs(new BoolPref("isBlackList", !reCheck));
                            Analytics.logEvent("BL_" + MyApplication.getAndroidDeviceId() + "_" + MyApplication.getUserCountry());
                            finish();
                            return true;
                        } else {
                            // Saved only after a full scan with no match, so the scanned entries
                            // are skipped on the next run.
                            putIntPref("posLastChecked" + index, posLastChecked);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
                // Moves to the next numbered list. It ends when the reader returns an empty
                // string.
                index++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows the store dialog for the package named in config. Confirming opens its store page and
     * finishes. Cancelling does nothing, so the splash stays as it is because applyConfigSource
     * already returned true.
     */
    public final void openStoreForPackage(final String packageName) {
        try {
            StoreDialog dialog = new StoreDialog(this, true, new StoreDialog.OnDialogActionListener() {
                @Override
                public void onConfirm(boolean installClick) {
                    try {
                        Uri url = Uri.parse("market://details?id=" + packageName);
                        Intent intent = new Intent(Intent.ACTION_VIEW, url);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName);
                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        }
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {

                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether the device locale's country code appears in a '$'-separated list. Each code
     * must be followed by '$': "US$VN$" matches VN, but "US$VN" does not.
     */
    public final boolean isCountryHidden(String strLang) {
        try {
            String country = getResources().getConfiguration().locale.getCountry();
            if (!TextUtils.isEmpty(strLang)) {
                if (strLang.contains(country + "$")) {
                    return true;
                }
            }
        } catch (Throwable ea) {
            ea.printStackTrace();
        }
        return false;
    }

}
