package apps.bkgonline;

import org.json.JSONObject;

/**
 * An interstitial entry of ERC_LIST_INTERS_AD_JS_ARR. Unity interstitials (UnityInterstitialLoader)
 * are the ones this build loads.
 */
public class AdItem extends AdConfigBase {
    /** Set when the ad timed out or failed to show; selection skips the entry for the session. */
    public boolean disabled = false;
    /** Set once an ad of this entry has been shown. */
    public boolean adShown = false;
    /** An entry chosen only when no other one is left. The config has no key for it. */
    public boolean isPreferred = false;

    public AdItem(JSONObject json) {
        super(json);
    }

    @Override
    public boolean isExhausted() {
        return !isUnityEnabled();
    }

    public AdManager createAd() {
        if (isExhausted()) return null;
        AdManager ad = new UnityInterstitialLoader();
        ad.adId = id;
        return ad;
    }
}
