package apps.bkgonline;

import org.json.JSONObject;

/**
 * A rewarded entry of ERC_LIST_REWARD_AD_JS_ARR. Unity rewarded ads are the ones this build loads.
 */
public class AdConfig extends AdConfigBase {
    /** Set when the ad failed to show; selection skips the entry for the session. */
    public boolean failed = false;
    /** Set once an ad of this entry has been shown. */
    public boolean displayed = false;
    /** An entry used only when no other one can load. The config has no key for it. */
    public boolean fallbackOnly = false;

    public AdConfig(JSONObject json) {
        super(json);
    }

    @Override
    public boolean isExhausted() {
        return !isUnityEnabled();
    }

    public AdController createController() {
        if (isExhausted()) return null;
        AdController controller = new UnityRewardedLoader();
        controller.id = id;
        return controller;
    }
}
