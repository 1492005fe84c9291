package apps.bkgonline;

import android.content.SharedPreferences;

/**
 * One typed preference value, saved with others in one batch by CoreActivity.putPrefs. A
 * ConfigKey stores under its key, where the config accessors read it back.
 */
public abstract class PrefEntry {
    public final String key;

    protected PrefEntry(String key) {
        this.key = key;
    }

    protected PrefEntry(ConfigKey key) {
        this(key.key);
    }

    public abstract void writeTo(SharedPreferences.Editor editor);
}
