package apps.bkgonline;

import org.json.JSONObject;

/**
 * One entry of an ad list in the config, such as {"id":"un","max_retry":-1,"max_display":1}. The id
 * names the ad network. maxRetry -1 means unlimited retries and maxDisplay 0 or less means no display
 * cap; both are -1 and 0 when the entry leaves them out. Each ad kind has its subclass.
 */
public class AdConfigBase {
    public static final String ADMOB = "gg";
    public static final String PANGLE = "pa";
    public static final String UNITY = "un";
    public static final String APPLOVIN = "al";

    public String id;
    public int maxRetry;
    public int retryCount = 0;
    public int maxDisplay;
    public int displayCount = 0;
    /**
     * Set by "rotate": the entry leaves its list once its retries are used up, unless it is the last.
     */
    public boolean rotate;

    public AdConfigBase(JSONObject json) {
        id = json.optString("id");
        maxRetry = json.optInt("max_retry", -1);
        maxDisplay = json.optInt("max_display", 0);
        rotate = json.optBoolean("rotate");
    }

    public boolean isAdmobEnabled() {
        return ADMOB.equals(id);
    }

    public boolean isPangleEnabled() {
        return PANGLE.equals(id);
    }

    public boolean isUnityEnabled() {
        return UNITY.equals(id);
    }

    public boolean isAppLovinEnabled() {
        return APPLOVIN.equals(id);
    }

    /**
     * True when the entry is left out of its list: ads are off for this install (not from the
     * store) or turned off for now by the config.
     */
    public boolean isFiltered(boolean disableAds, boolean tmpDisabled) {
        return disableAds || tmpDisabled;
    }

    /**
     * True while the entry is under its display cap.
     */
    public boolean canDisplay() {
        return maxDisplay <= 0 || displayCount < maxDisplay;
    }

    /**
     * True when the entry can never load: this build holds no adapter for its network in this ad
     * kind. Selection steps over it.
     */
    public boolean isExhausted() {
        return true;
    }
}
