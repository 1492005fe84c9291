package apps.bkgonline;

import java.util.ArrayList;

import org.json.JSONArray;

import td368.apps.bkgonline.secrets.SecretUtils;

/**
 * The photo-server URL prefixes of ERC_ENC_URL_PHOTO_RCM_INFO_JS_ARR, a JSON array of strings kept
 * as stored. A photo download's URL starts with the prefix its data names by index. The activity
 * hands the helper out before init has run, and album downloads read it side by side, so a read
 * before init reads the config itself.
 */
public class UrlPrefixHelper {
    public String value = "";
    /** Null until the config value is read. */
    public ArrayList<String> prefixes;

    public synchronized void init(BannerAdActivity activity) {
        setJson(activity, activity.getConfigString(ConfigKey.ERC_ENC_URL_PHOTO_RCM_INFO_JS_ARR));
    }

    /** The stored JSON. */
    public synchronized String getJson(BannerAdActivity activity) {
        if (prefixes == null) init(activity);
        return value;
    }

    /** Takes a new JSON value, as the splash stores it. */
    public synchronized void setJson(BannerAdActivity activity, String json) {
        value = json == null ? "" : json;
        ArrayList<String> read = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) read.add(array.optString(i));
        } catch (Exception e) {
            e.printStackTrace();
        }
        prefixes = read;
    }

    /** The prefix at index, or "" when there is none. */
    public synchronized String getPrefix(BannerAdActivity activity, int index) {
        if (prefixes == null) init(activity);
        return index >= 0 && index < prefixes.size() ? prefixes.get(index) : "";
    }

    /** The prefix at index, decrypted. */
    public String decryptPrefix(BannerAdActivity activity, int index) {
        return SecretUtils.obtain().decrypt(activity, getPrefix(activity, index));
    }
}
