package apps.bkgonline;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which ad networks the user has clicked, and the time of the last recorded ad, in the
 * app's preferences.
 */
public class AdCacheStore {
    private static AdCacheStore instance;
    private final SharedPreferences prefs;

    private AdCacheStore(Context context) {
        prefs = PreferencesHelper.getInstance(context).prefs;
    }

    public static synchronized AdCacheStore getInstance(Context context) {
        if (instance == null || instance.prefs != PreferencesHelper.getInstance(context).prefs) {
            instance = new AdCacheStore(context);
        }
        return instance;
    }

    public void addAdId(Context context, String id) {
        Set<String> ids = new HashSet<>(prefs.getStringSet("ad_click_ids", new HashSet<>()));
        ids.add(id);
        prefs.edit().putStringSet("ad_click_ids", ids).apply();
    }

    public boolean containsAdId(String id) {
        return prefs.getStringSet("ad_click_ids", new HashSet<>()).contains(id);
    }

    /**
     * Keeps ts as the time of the last ad when it is later than the one kept; true when it was
     * kept. With logAd the new time is also logged.
     */
    public boolean recordTimestamp(BannerAdActivity activity, long ts, boolean logAd) {
        if (ts <= prefs.getLong("last_ad_time", 0L)) return false;
        prefs.edit().putLong("last_ad_time", ts).apply();
        if (logAd) Analytics.logEvent("AdActions", "AdTime_" + activity.getAdUnitId());
        return true;
    }
}
