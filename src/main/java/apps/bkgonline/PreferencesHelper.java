package apps.bkgonline;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Process-wide access to the app's one SharedPreferences store, the same store the activities'
 * pref and config accessors use. Config values are kept under {@link ConfigKey#key}.
 */
public class PreferencesHelper {
    private static PreferencesHelper instance;
    private final Context appContext;
    public final SharedPreferences prefs;

    private PreferencesHelper(Context appContext) {
        this.appContext = appContext;
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /** The helper of the running application; a new application (process) gets a new one. */
    public static synchronized PreferencesHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new PreferencesHelper(appContext);
        }
        return instance;
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public String getConfigString(ConfigKey key) {
        return getString(key.key);
    }

    public String getString(ConfigKey key) {
        return getConfigString(key);
    }
}
