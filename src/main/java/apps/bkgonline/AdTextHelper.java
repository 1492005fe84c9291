package apps.bkgonline;

import java.util.ArrayList;

import org.json.JSONArray;

import td368.apps.bkgonline.secrets.SecretUtils;

/**
 * The photo-server URL prefixes of ERC_ENC_URL_PHOTO_RCM_INFO_JS_ARR, a JSON array of strings kept
 * as stored. A photo download's URL starts with the prefix its data names by index.
 */
public class AdTextHelper {
    public String value = "";
    public ArrayList<String> prefixes = new ArrayList<>();

    public void init(BannerAdActivity activity) {
        trackAdEvent(activity, activity.getConfigString(ConfigKey.ERC_ENC_URL_PHOTO_RCM_INFO_JS_ARR));
    }

    /** The stored JSON. */
    public String getAdLabel(BannerAdActivity activity) {
        return value;
    }

    /** Takes a new JSON value, as the splash stores it. */
    public void trackAdEvent(BannerAdActivity activity, String json) {
        value = json == null ? "" : json;
        prefixes = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) prefixes.add(array.optString(i));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The prefix at index, or "" when there is none. */
    public String getAdText(BannerAdActivity activity, int index) {
        return index >= 0 && index < prefixes.size() ? prefixes.get(index) : "";
    }

    /** The prefix at index, decrypted. */
    public String getAdDescription(BannerAdActivity activity, int index) {
        return SecretUtils.obtain().decrypt(activity, getAdText(activity, index));
    }
}
