package apps.bkgonline;

import org.json.JSONObject;

/**
 * A native ad source of ERC_LIST_NATIVE_AD_JS_ARR. Google sources are the ones this build loads;
 * "max_time" is how many seconds a load may take (0: no limit).
 */
public class AdConfig2 extends AdConfigBase {
    /** "$slot$" list of the slots this source may fill; empty for all. The config has no key for it. */
    public String keyword = "";
    /** A source left out of the first choice. The config has no key for it. */
    public boolean skip = false;
    /** Set once the source has delivered; it then serves as a fallback past its retries. */
    public boolean fallback = false;
    public int maxTime;

    public AdConfig2(JSONObject json) {
        super(json);
        maxTime = json.optInt("max_time", 0);
    }

    @Override
    public boolean isExhausted() {
        return !isAdmobEnabled();
    }

    public NativeAd2 createAd() {
        return isExhausted() ? null : new GoogleNativeLoader();
    }

    /** The source's network id, which the ad keeps as its configId. */
    public String getSlotId() {
        return id;
    }

    /** maxTime, the seconds a load of this source may take. */
    public int getFormat() {
        return maxTime;
    }
}
