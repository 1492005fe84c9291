package apps.bkgonline;

import org.json.JSONObject;

/**
 * A banner entry of ERC_LIST_BANNER_AD_JS_ARR. Unity banners are the ones this build loads.
 */
public class AdConfigItem extends AdConfigBase {

    public AdConfigItem(JSONObject json) {
        super(json);
    }

    /**
     * While a fallback ad (one below the first entry) is on screen, a unit that does not rotate is
     * skipped, so the rotation goes back to the first entry.
     */
    public boolean isSkipped(boolean currentIsFallback) {
        return currentIsFallback && !rotate;
    }

    @Override
    public boolean isExhausted() {
        return !isUnityEnabled();
    }

    public AdWrapper createWrapper() {
        return isExhausted() ? null : new UnityBannerLoader(id);
    }
}
