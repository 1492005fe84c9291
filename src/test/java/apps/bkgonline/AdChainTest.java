package apps.bkgonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdLoader;
import com.unity3d.ads.UnityAds;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The ad chain through a screen built on BaseActivity, as MainActivity is, with the ad SDK
 * stand-ins answering no fill unless a test makes one fill.
 */
@RunWith(RobolectricTestRunner.class)
public class AdChainTest {

    public static class AdScreen extends BaseActivity {
        @Override
        public void onCreate(Bundle icicle) {
            super.onCreate(icicle);
            setContentView(R.layout.activity_main);
        }
    }

    private final List<String> events = new ArrayList<>();

    @Before
    @After
    public void noFill() {
        UnityAds.setTestFill(false);
        AdLoader.setTestFill(false);
    }

    private static AdScreen screen() {
        return Robolectric.buildActivity(AdScreen.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void config(AdScreen screen, ConfigKey key, Object value) {
        if (value instanceof Boolean) screen.putBoolPref(key.key, (Boolean) value);
        else if (value instanceof Integer) screen.putIntPref(key.key, (Integer) value);
        else screen.putStringPref(key.key, (String) value);
    }

    /** A screen whose session has started: counters read, banner and SDKs started, first loads done. */
    private static AdScreen startedScreen() {
        AdScreen screen = screen();
        screen.prepareAds();
        idle();
        return screen;
    }

    private AdLoadCallback loadCallback() {
        return new AdLoadCallback() {
            @Override
            public void onAdLoaded(AdController adController) {
                events.add("loaded");
            }

            @Override
            public void onAdFailed(AdController adController) {
                events.add("failed");
            }
        };
    }

    /** Records the show's results; a reward runs grant first. */
    private RewardAdShowCallback showCallback(Runnable grant) {
        return new RewardAdShowCallback() {
            @Override
            public void onAdResult(boolean shown) {
                events.add("shown " + shown);
            }

            @Override
            public void onRewarded() {
                grant.run();
                events.add("rewarded");
            }
        };
    }

    @Test
    public void sdkStartUpInitsTheNetworksTheListsName() {
        AdScreen screen = screen();
        config(screen, ConfigKey.ERC_LIST_NATIVE_AD_JS_ARR, "[{\"id\":\"gg\"}]");
        screen.prepareAds();
        idle();
        // native "gg" starts Google; the built-in interstitial list [pa, un] starts Pangle, then Unity
        assertTrue(screen.admobInitialized);
        assertTrue(screen.pangleInitialized);
        assertTrue(screen.unityInitialized && UnityAds.isInitialized());
        assertFalse(screen.applovinInitialized);
    }

    @Test
    public void bannerWithNoFillLeavesTheContainerEmptyAndRetries() {
        AdScreen screen = screen();
        config(screen, ConfigKey.ERC_IS_SHOW_ALL_BANNER_BOOL, true);
        screen.prepareAds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // the Unity banner (after the Pangle entry, which this build cannot load) was asked for
        assertEquals(1, screen.lastShownIndex);
        LinearLayout container = screen.findViewById(R.id.llContainerAd);
        assertEquals(0, container.getChildCount());
        assertNull(screen.currentAd);
        assertFalse(screen.isBannerShown());
        assertEquals(30000, screen.refreshIntervalMs);
        // the rotation waits for its next tick instead of spinning
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        screen.onPause();
        screen.onDestroy();
        assertEquals(View.GONE, screen.findViewById(R.id.llAds).getVisibility());
    }

    @Test
    public void configListsFallBackToTheBuiltInDefaultsAndHonourTheOrder() {
        AdScreen screen = screen();
        ArrayList<AdConfigItem> banners = screen.getAdConfigList();
        assertEquals(2, banners.size());
        assertEquals("pa", banners.get(0).id);
        assertTrue(banners.get(1).rotate);
        assertEquals(0, banners.get(1).maxRetry);
        assertEquals(1, screen.getAdConfigs().get(0).maxDisplay);
        assertEquals(-1, screen.getAdList().get(1).maxRetry);
        assertEquals(8, screen.getAdConfigs2().get(0).maxTime);

        screen = screen();
        config(screen, ConfigKey.ERC_ORDER_REWARD_AD, "un$x$pa");
        config(screen, ConfigKey.ERC_LIST_INTERS_AD_JS_ARR, "[{\"id\":\"un\",\"max_display\":2}]");
        screen.getAdConfigs();
        assertEquals(List.of("un", "pa"), screen.orderList);
        assertEquals(2, screen.getAdList().get(0).maxDisplay);

        // photo-server URL prefixes, used as stored
        config(screen, ConfigKey.ERC_ENC_URL_PHOTO_RCM_INFO_JS_ARR, "[\"https://photos.example/a/\",\"https://photos.example/b/\"]");
        assertEquals("https://photos.example/b/", screen.getUrlPrefix(1));
        assertEquals("", screen.getUrlPrefix(2));

        // temporarily disabled: every entry is left out
        screen = screen();
        config(screen, ConfigKey.ERC_TMP_DIS_BOOL, true);
        assertTrue(screen.getAdConfigList().isEmpty());

        // periods and slot counts that the chain divides by never come back as 0
        config(screen, ConfigKey.ERC_NUM_SHOW_FULL_AD_INT, 0);
        config(screen, ConfigKey.ERC_NUM_NATIVE_AD_INT, 0);
        assertEquals(3, screen.getNativeLimit());
        assertEquals(3, screen.getMaxRetry());
    }

    @Test
    public void tapInterstitialWithNoFillLetsEveryActionGoOn() {
        AdScreen screen = startedScreen();
        int[] done = {0};
        // limit 3: two taps only count, the third is the ad's turn, which finds no ad
        for (int i = 0; i < 3; i++) screen.showAdOnClick(() -> done[0]++);
        idle();
        assertEquals(3, done[0]);
        assertEquals(1, screen.adStep);

        PremiumManager.getInstance().setPremiumUser(true);
        try {
            screen.showAdOnClick(() -> done[0]++);
            assertEquals(4, done[0]);
            assertEquals(1, screen.adStep);
        } finally {
            PremiumManager.getInstance().setPremiumUser(false);
        }
    }

    @Test
    public void tapInterstitialShowsALoadedUnityAdBeforeTheAction() {
        UnityAds.setTestFill(true);
        AdScreen screen = screen();
        config(screen, ConfigKey.ERC_LIST_INTERS_AD_JS_ARR, "[{\"id\":\"un\",\"max_display\":1}]");
        screen.prepareAds();
        idle();
        assertTrue(screen.currentAd3.isReady());
        screen.adStep = 3;
        int[] done = {0};
        screen.showAdOnClick(() -> done[0]++);
        assertEquals(0, done[0]);
        // the loading dialog shows for 750 ms, then the ad runs; the action goes on once it closes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, done[0]);
        assertEquals(1, screen.adStep);
        assertTrue(screen.getAdList().get(0).adShown);

        // a loaded ad that then fails to show lets the action go on and is left out from then on
        idle();
        assertTrue(screen.currentAd3.isReady());
        UnityAds.setTestFill(false);
        screen.adStep = 3;
        screen.showAdOnClick(() -> done[0]++);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, done[0]);
        assertTrue(screen.getAdList().get(0).disabled);
    }

    @Test
    public void bannerThatLoadsWhileBannersAreBlockedIsDestroyed() {
        AdScreen screen = startedScreen();
        config(screen, ConfigKey.ERC_DIS_BANNER_BOOL, true);
        boolean[] destroyed = {false};
        View view = new View(screen);
        screen.attachAdView(new AdWrapper("un") {
            @Override
            public View getView() {
                return view;
            }

            @Override
            public void load(BannerAdActivity activity, BannerLoadListener listener, AdClickListener clickListener) {
            }

            @Override
            public void destroy() {
                destroyed[0] = true;
            }
        });
        assertTrue(destroyed[0]);
        assertNull(screen.currentAd);
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.llContainerAd)).getChildCount());
    }

    @Test
    public void pageFlipsShowAnAdEveryNthTurnAndSkipCreditsStandIn() {
        AdScreen screen = startedScreen();
        screen.onNavigateAd();
        screen.onNavigateAd();
        assertEquals(3, screen.countShowFullAd);
        // the ad's turn finds no ad, so the turn is kept for the next flip
        screen.onNavigateAd();
        assertEquals(3, screen.countShowFullAd);

        screen.countSkipAd = 2;
        screen.onNavigateAd();
        assertEquals(1, screen.countSkipAd);
        assertEquals(4, screen.countShowFullAd);
        assertEquals(1, screen.getIntPref("count_skip_ad"));
        assertEquals(screen.getString(R.string.msg_skipped_ad), ShadowToast.getTextOfLatestToast());

        int[] done = {0};
        screen.adStep = 3;
        screen.showAdOnClick(() -> done[0]++);
        assertEquals(1, done[0]);
        assertEquals(0, screen.countSkipAd);
        // the credit stood in for the ad, so the free taps start again
        assertEquals(1, screen.adStep);
        assertEquals(0, screen.getIntPref("count_skip_ad", -1));

        // downloads count on their own period
        config(screen, ConfigKey.ERC_NUM_SHOW_AD_DL_INT, 2);
        screen.onDownloadAd();
        screen.onDownloadAd();
        assertEquals(2, screen.countShowAdDl);
    }

    @Test
    public void adCountersAreKeptAcrossSessionsAndRecreation() {
        AdScreen screen = screen();
        screen.countClickBanner = 2;
        screen.countClickNative = 1;
        screen.countShowFullAd = 5;
        screen.putPrefs(screen.buildCountParams());
        screen.putIntPref("count_skip_ad", 4);

        AdScreen next = startedScreen();
        assertEquals(2, next.countClickBanner);
        assertEquals(1, next.countClickNative);
        assertEquals(5, next.countShowFullAd);
        assertEquals(1, next.countShowAdDl);
        assertEquals(4, next.countSkipAd);
        assertEquals(2, next.buildClickEvents().size());

        ActivityController<AdScreen> controller = Robolectric.buildActivity(AdScreen.class).setup();
        controller.get().countClickReward = 3;
        controller.recreate();
        assertEquals(3, controller.get().countClickReward);
    }

    @Test
    public void rewardedAdWithNoFillReportsFailureAndGrantsNothing() {
        AdScreen screen = startedScreen();
        screen.loadRewardedAd(loadCallback());
        idle();
        assertEquals(List.of("failed"), events);
        assertFalse(screen.loadingDialog.isShowing());
        assertEquals(0, screen.countSkipAd);
    }

    @Test
    public void rewardedAdThatFillsGrantsItsRewardOnce() {
        UnityAds.setTestFill(true);
        AdScreen screen = startedScreen();
        screen.loadRewardedAd(loadCallback());
        idle();
        assertEquals(List.of("loaded"), events);
        screen.showRewardedAd(showCallback(() -> screen.countSkipAd += AdConfigManager.getInstance().getRewardAmount(screen)));
        idle();
        assertEquals(List.of("loaded", "shown true", "rewarded"), events);
        assertEquals(1, screen.countSkipAd);
        assertTrue(screen.getAdConfigs().get(1).displayed);
    }

    @Test
    public void rewardedAdPlayingPastTheShowTimeoutIsNeitherCutNorReleased() {
        AdScreen screen = startedScreen();
        AdInteractionCallback[] playback = {null};
        boolean[] released = {false};
        screen.currentAd2 = new AdController() {
            @Override
            public boolean isLoaded() {
                return playback[0] == null;
            }

            @Override
            public boolean isLoading() {
                return false;
            }

            @Override
            public boolean isShowFailed() {
                return false;
            }

            @Override
            public void release(BannerAdActivity activity) {
                released[0] = true;
            }

            @Override
            public void load(BannerAdActivity activity, AdLoadCallback callback) {
            }

            @Override
            public void show(AdInteractionCallback callback, BannerAdActivity activity) {
                playback[0] = callback;
            }
        };
        screen.currentAd2.id = "un";
        screen.showRewardedAd(showCallback(() -> { }));
        playback[0].onAdStarted();
        // the video plays on past the 8 s show timeout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of(), events);
        assertFalse(released[0]);
        playback[0].onAdRewarded();
        assertEquals(List.of("rewarded"), events);
    }

    @Test
    public void nativeLoadFailureChargesTheSourceThatFailedAfterARemoval() {
        AdScreen screen = screen();
        config(screen, ConfigKey.ERC_LIST_NATIVE_AD_JS_ARR,
                "[{\"id\":\"pa\",\"max_retry\":0,\"rotate\":true},{\"id\":\"gg\",\"max_retry\":5},{\"id\":\"un\",\"max_retry\":5}]");
        ArrayList<AdConfig2> sources = screen.getAdConfigs2();
        NativeAd2 fromGg = screen.findAdToLoad(0, 0);
        assertEquals(1, fromGg.configIndex);
        // a failed load of the used-up rotate source removes it, so gg and un move up one
        NativeAd2 fromPa = new GoogleNativeLoader();
        fromPa.setAdUnit("pa", 0);
        fromPa.previousId = "pa";
        fromPa.slot = 1;
        screen.findNextAd(fromPa);
        assertEquals("gg", sources.get(0).id);

        screen.findNextAd(fromGg);
        assertEquals(1, sources.get(0).retryCount);
        assertEquals(0, sources.get(1).retryCount);
    }

    @Test
    public void nativeCellsWithNoFillStayEmpty() {
        AdScreen screen = startedScreen();
        // the built-in list names Pangle only, which this build cannot load
        assertNull(screen.getAd(0, 1, true));

        config(screen, ConfigKey.ERC_LIST_NATIVE_AD_JS_ARR, "[{\"id\":\"gg\",\"max_retry\":-1}]");
        screen.adConfigs2 = null;
        assertNull(screen.getAd(0, 1, true));
        idle();
        assertNull(screen.getAd(0, 1, true));
        assertFalse(screen.hasAd(1));

        // a preload chain whose load finds no source ends there
        screen.preloadFrom(1);
        idle();
        assertEquals(0, screen.pendingLoads);
    }

    @Test
    public void nativeSlotsPreloadAndMapPositions() {
        AdLoader.setTestFill(true);
        AdScreen screen = screen();
        config(screen, ConfigKey.ERC_LIST_NATIVE_AD_JS_ARR, "[{\"id\":\"gg\",\"max_retry\":-1}]");
        screen.getAd(0, 1, true);
        idle();
        // slot 1, then the preload chain of getFullAdLimit (2) slots after it
        assertTrue(screen.hasAd(1) && screen.hasAd(2) && screen.hasAd(3));
        assertFalse(screen.hasAd(4));
        // video lists (mode 1) use the slots after the first getMaxRetry (3)
        assertSame(screen.getLoadedAds()[3], screen.getAd(1, 0, true));
        int start = screen.getStartAdIndex();
        assertTrue(start >= 0 && start < 3);
        // slots wrap at 3: 2 to 0 moves on, 0 to 2 goes back
        assertTrue(screen.isWithinLimit(2, 0));
        assertFalse(screen.isWithinLimit(0, 2));

        // 2 items before the first ad, 3 between ads: list position 10 is ad index 8
        config(screen, ConfigKey.ERC_START_INDEX_NATIVE_GRID_INT, 2);
        config(screen, ConfigKey.ERC_NUM_SHOW_NATIVE_GRID_INT, 3);
        assertEquals(8, screen.adjustIndex(10));
        assertEquals(1, screen.adjustIndex(1));

        // the video slots' neighbour preload runs into the last slot: the chain ends there and
        // neighbours may preload again
        idle();
        assertTrue(screen.hasAd(4) && screen.hasAd(5));
        assertEquals(0, screen.pendingLoads);
    }
}
