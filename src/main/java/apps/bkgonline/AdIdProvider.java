/*
 * Keeps the encrypted Google ad ids in a per-key map that is filled lazily from
 * PreferencesHelper's config strings, so each key hits the preferences at most once while it holds
 * a non-null value. Every update goes through read before storing, so the comparison is against
 * the cached or saved value. Only the in-memory map is written here; getNativeId decrypts the
 * cached native id through SecretUtils on each call.
 */
package apps.bkgonline;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import td368.apps.bkgonline.secrets.SecretUtils;

/**
 * The Google ad ids of the config (ERC_ENC_GG_*), kept encrypted as the config gives them. Each
 * update is true when the value is new, so the splash then saves it.
 */
public class AdIdProvider {
    private static AdIdProvider instance;
    private final HashMap<ConfigKey, String> ids = new HashMap<>();

    public static synchronized AdIdProvider getInstance() {
        if (instance == null) instance = new AdIdProvider();
        return instance;
    }

    public boolean updateAppId(Context context, String enc) {
        return update(context, ConfigKey.ERC_ENC_GG_APP_ID, enc);
    }

    public boolean updateBannerId(Context context, String enc) {
        return update(context, ConfigKey.ERC_ENC_GG_BANNER_ID, enc);
    }

    public boolean updateIntersId(Context context, String enc) {
        return update(context, ConfigKey.ERC_ENC_GG_INTERS_ID, enc);
    }

    public boolean updateRewardId(Context context, String enc) {
        return update(context, ConfigKey.ERC_ENC_GG_REWARD_ID, enc);
    }

    public boolean updateNativeId(Context context, String enc) {
        return update(context, ConfigKey.ERC_ENC_GG_NATIVE_ID, enc);
    }

    /** The native ad unit, decrypted. */
    public String getNativeId(Context context) {
        return SecretUtils.obtain().decrypt(context, read(context, ConfigKey.ERC_ENC_GG_NATIVE_ID));
    }

    private synchronized boolean update(Context context, ConfigKey key, String enc) {
        // An empty value or one equal to the current value changes nothing and returns false. For
        // example, an update that repeats the saved string returns false even on its first call in
        // the process.
        if (TextUtils.isEmpty(enc) || enc.equals(read(context, key))) return false;
        ids.put(key, enc);
        return true;
    }

    /**
     * A null from the preferences is put in the map but still reads as missing, so the next read
     * asks the preferences again.
     */
    private synchronized String read(Context context, ConfigKey key) {
        String value = ids.get(key);
        if (value == null) {
            value = PreferencesHelper.getInstance(context).getConfigString(key);
            ids.put(key, value);
        }
        return value;
    }
}
