/*
 * Drives a settings screen. onViewCreated calls setupViews, which sets section visibility from the
 * host activity's flags, binds two preference checkboxes and four buttons, shows the skip-ad count
 * and requests recommended apps. The host held in activity also carries countSkipAd and
 * resumedFlag, which these methods read and write. Recommended apps come back through a callback
 * into showAppRecommendations, which on a resumed pass also calls markInstalledApps. The
 * rewarded-ad path runs confirmRewardedAd, then showRewardedAd, then updateSkipAdText on reward.
 * Most actions catch and print exceptions, so a failure ends that action with only a stack trace.
 */
package apps.bkgonline;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import td368.apps.bkgonline.activities.EditLocalConfigActivity;
import td368.apps.bkgonline.activities.PrivacyPolicyActivity;
import td368.apps.bkgonline.activities.SplashActivity;
import td368.apps.bkgonline.secrets.SecretUtils;

public class SettingsFragment extends BaseFragment
implements SettingsPanel {
    /**
     * Assigned in setupViews, so calling updateSkipAdText before onViewCreated hits a null and
     * ends in its catch.
     */
    public TextView skipAdText;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public int getPageType() {
        return -1;
    }

    public final void shareApp() {
        try {
            final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            // Builds the shared text from the msg_sharing format, using the app name and a store
            // link for the host's package name.
            final String shareSub = getString(R.string.msg_sharing, getString(R.string.app_name),
                    "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareSub);
            startActivity(sharingIntent);

            // Logged only after startActivity returns; if it throws, the catch skips the event.
            Analytics.logEvent(new AnalyticsEvent("Actions", "ShareOther"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a rewarded ad and shows it once it has loaded. The reward raises activity.countSkipAd
     * by the configured amount and saves the new total.
     */
    public final void showRewardedAd() {
        try {
            // When checkAdPrecondition() returns true, no ad is loaded and no event is logged.
            if (activity.checkAdPrecondition()) {
                return;
            }

            activity.loadRewardedAd(new AdLoadCallback() {
                @Override
                public void onAdFailed(final AdController adController) {
                    // A load failure and an undismissed result (onAdResult false) both show the
                    // same failure message.
                    showMessage(R.string.msg_ad_load_failed);
                }

                @Override
                public void onAdLoaded(final AdController adController) {
                    try {
                        activity.showRewardedAd(new RewardAdShowCallback() {
                            @Override
                            public void onAdResult(boolean isDismiss) {
                                if (!isDismiss) {
                                    showMessage(R.string.msg_ad_load_failed);
                                }
                            }

                            @Override
                            public void onRewarded() {
                                try {
                                    // Adds the configured amount to the running count, for example
                                    // 3 + 2 = 5, then stores it under count_skip_ad. If this
                                    // throws, updateSkipAdText still runs.
                                    activity.countSkipAd += AdConfigManager.getInstance().getRewardAmount(activity);

                                    activity.putIntPref("count_skip_ad", activity.countSkipAd);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // Passing true makes the toast report the new total.
                                updateSkipAdText(true);
                            }
                        });
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Logged as soon as loading is requested, whether or not the ad later loads or shows.
            Analytics.logEvent(new AnalyticsEvent("Actions", "UserShowRewardedAd"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flags each recommended app whose package is installed, records first-time installs in prefs,
     * then reports a per-app status to analytics. It expects previouslyInstalled to be set
     * already, as showAppRecommendations does just before calling it.
     */
    public final void markInstalledApps(final ArrayList<AppRecommendation> apps) {
        try {
            final List<ApplicationInfo> packages = activity.getPackageManager().getInstalledApplications(
                    PackageManager.GET_META_DATA);
            if (packages != null) {
                int installedCnt = 0;
                for (ApplicationInfo packageInfo : packages) {
                    for (AppRecommendation app : apps) {
                        // Apps matched by an earlier package are skipped, so each app is counted
                        // at most once.
                        if (app.installed) {
                            continue;
                        }

                        if (packageInfo.packageName.equals(app.packageName)) {
                            app.installed = true;

                            // Only a newly found install writes the Installed<package> pref; apps
                            // already flagged as previously installed keep their stored value.
                            if (!app.previouslyInstalled) {
                                activity.putBoolPref("Installed" + app.packageName, true);
                            }

                            installedCnt++;
                            // The inner search stops at the first app matching this package.
                            break;
                        }
                    }

                    // Stops scanning once every app is matched; for example, with 2 apps and both
                    // found, the remaining packages are not checked.
                    if (installedCnt >= apps.size()) {
                        break;
                    }
                }
            }

            final AnalyticsAppEntry[] analyticsApps = new AnalyticsAppEntry[apps.size()];

            for (int i = 0; i < apps.size(); i++) {
                final AppRecommendation app = apps.get(i);
                // Takes the segment after the last dot, so a.b.game gives game. With no dot,
                // lastIndexOf is -1 and the whole name is kept.
                int lastDot = app.packageName.lastIndexOf(".");
                final String strApp = app.packageName.substring(lastDot + 1);
                // An app installed now is labelled Installing; one not installed but previously
                // installed is labelled Removed; any other app gets an empty label.
                final String appDesc = app.installed ? "Installing" : app.previouslyInstalled ? "Removed" : "";
                analyticsApps[i] = new AnalyticsAppEntry(strApp, appDesc);
            }

            Analytics.setUserProperties(analyticsApps);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The label shows the count the user would reach after one more reward; for example, 3 held
     * and 2 per ad shows 5.
     */
    public final void updateSkipAdText(final boolean showToast) {
        try {
            skipAdText.setText(
                    getString(R.string.msg_rewarded_ad_other, activity.countSkipAd + AdConfigManager.getInstance().getRewardAmount(activity)));
            // With showToast the message gives the current count; otherwise the skipped-ad message
            // is shown.
            if (showToast) {
                final String countStr = getString(R.string.msg_skip_ad_other, activity.countSkipAd);
                showMessage(countStr);
            } else {
                showMessage(R.string.msg_skipped_ad);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setupViews needs the inflated view, so it runs here, after the base class has handled
        // it.
        setupViews(view);
    }

    /**
     * Asks for confirmation and names the reward amount. Only the confirm button goes on to
     * showRewardedAd; cancel does nothing.
     */
    public final void confirmRewardedAd() {
        try {
            final String confirmMsg = getString(R.string.msg_confirm_watch_rewarded_ad,
                    AdConfigManager.getInstance().getRewardAmount(activity));
            showConfirmDialog(confirmMsg,
                    getString(R.string.btn_cancel),
                    getString(R.string.btn_watch_ad),
                    new ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            showRewardedAd();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts cls and finishes the host activity.
     */
    public final void openActivity(Class cls) {
        startActivity(new Intent(activity, cls));
        activity.finish();
    }

    public final void openPrivacyPolicy() {
        try {
            startActivity(new Intent(activity, PrivacyPolicyActivity.class));

            Analytics.logEvent(new AnalyticsEvent("Actions", "ShowPolicy"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showAppRecommendations(final ArrayList<AppRecommendation> apps) {
        try {
            // The recommendation callback can arrive with no host or no view; in that case nothing
            // is touched.
            if (activity == null || getView() == null) {
                return;
            }
            final View vAppRecommend = getView().findViewById(R.id.vAppRecommend);
            final LinearLayout container = getView().findViewById(R.id.llContainerAppRecommend);
            // Clearing first keeps repeated calls from stacking duplicate rows.
            container.removeAllViews();

            // The hide flag defaults to true, so the section stays hidden unless the config sets
            // it to false.
            if (apps == null || apps.isEmpty() || activity.getConfigBool(
                    ConfigKey.ERC_HIDE_RCM_APP_BOOL, true)) {
                vAppRecommend.setVisibility(View.GONE);
                return;
            }

            final boolean isInstall = hasInstallLabel();

            final int apiLevel = Build.VERSION.SDK_INT;
            // The login count defaults to 1. Setting force through is_enable_all_function bypasses
            // the login-count rule but not the SDK rule.
            final int countLogin = activity.getIntPref("pref_count_login", 1);
            final boolean force = activity.getBoolPref("is_enable_all_function");

            for (AppRecommendation app : apps) {
                // For example, an app with minSdkVersion 21 and minLoginCount 3 shows on API 28
                // only when the count is at least 3 or force is set.
                if (app.minSdkVersion <= apiLevel
                        && (force || app.minLoginCount <= countLogin)) {
                    container.addView(new AppRecommendView(activity, app, isInstall));
                }

                // previouslyInstalled is read for every app, shown or not, because
                // markInstalledApps checks the whole list.
                if (activity.resumedFlag) {
                    app.previouslyInstalled = activity.getBoolPref("Installed" + app.packageName);
                }
            }

            vAppRecommend.setVisibility(View.VISIBLE);

            // The install check runs only when resumedFlag is set, and it clears the flag so later
            // calls skip the check until the flag is set again.
            if (activity.resumedFlag) {
                markInstalledApps(apps);
                activity.resumedFlag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_settings;
    }

    @Override
    public void refresh() {
        // A refresh shows the skipped-ad message rather than the count toast.
        updateSkipAdText(false);
    }

    @Override
    public String getScreenName() {
        return null;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    /**
     * Reports whether the install button label starts with C; any lookup failure yields false.
     */
    public final boolean hasInstallLabel() {
        try {
            final String strIntall = getResources().getString(R.string.app_recommend_btn_install);
            return strIntall.startsWith("C");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public final void setupViews(final View root) {
        final View vReward = root.findViewById(R.id.vReward);
        // The reward section shows only for users who are not premium and have banners disabled.
        vReward.setVisibility(!activity.isPremiumUser()
                && !activity.isPremiumUser()
                && !activity.isBannerEnabled() ? View.VISIBLE : View.GONE);

        final View vTestConfig = root.findViewById(R.id.vTestConfig);
        // The test-config controls are visible only when the test-device check passes.
        vTestConfig.setVisibility(SecretUtils.obtain().checkTestDevice(activity) ? View.VISIBLE : View.GONE);

        final CheckBox cbUseTestConfig = root.findViewById(R.id.cbUseTestConfig);
        // Each toggle saves its pref, then reopens SplashActivity and finishes the host.
        cbUseTestConfig.setChecked(activity.getBoolPref("is_test_config"));
        cbUseTestConfig.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A toggle fired while detached from a host does nothing.
                if (activity == null) {
                    return;
                }

                activity.putBoolPref("is_test_config", isChecked);

                openActivity(SplashActivity.class);
            }
        });

        final CheckBox cbUseLocalTestConfig = root.findViewById(R.id.cbUseLocalTestConfig);
        cbUseLocalTestConfig.setChecked(activity.getBoolPref("is_use_local_config"));
        cbUseLocalTestConfig.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (activity == null) {
                    return;
                }

                activity.putBoolPref("is_use_local_config", isChecked);

                openActivity(SplashActivity.class);
            }
        });

        final View btnEditLocalConfig = root.findViewById(R.id.btnEditLocalConfig);
        btnEditLocalConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openActivity(EditLocalConfigActivity.class);
            }
        });

        final TextView version = root.findViewById(R.id.version);
        version.setText("1.0");

        skipAdText = root.findViewById(R.id.tvMsgSkipAd);
        // Sets the same text as updateSkipAdText, without showing a message.
        skipAdText.setText(
                getString(R.string.msg_rewarded_ad_other, activity.countSkipAd + AdConfigManager.getInstance().getRewardAmount(activity)));

        // Results arrive later through showAppRecommendations.
        loadAppRecommendations();

        setupButtons(root);
    }

    public final void loadAppRecommendations() {
        try {
            activity.loadRcmApps(new AppListCallback() {
                @Override
                public void onAppsLoaded(final ArrayList<AppRecommendation> al) {
                    showAppRecommendations(al);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void openRateAppSetting() {
        try {
            // Logs before opening the store, so the event is recorded even if openStore throws.
            Analytics.logEvent("RateAppSetting",
                    new AnalyticsEvent("OtherActions", activity.getAnalyticsLabel()));
            activity.openStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each button forwards to one action method; the rewarded-ad button goes through the
     * confirmation dialog first.
     */
    public final void setupButtons(final View view) {
        final View btnRate = view.findViewById(R.id.btnRate);
        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openRateAppSetting();
            }
        });

        final View btnShare = view.findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                shareApp();
            }
        });

        final View btnPrivacyPolicy = view.findViewById(R.id.btnPrivacyPolicy);
        btnPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openPrivacyPolicy();
            }
        });

        final View btnRewardedAd = view.findViewById(R.id.btnRewardedAd);
        btnRewardedAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                confirmRewardedAd();
            }
        });
    }
}
