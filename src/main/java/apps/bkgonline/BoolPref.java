/*
 * Boolean entry for CoreActivity.putPrefs, which calls writeTo for each entry on one shared editor
 * and then saves them with a single apply.
 */
package apps.bkgonline;

import android.content.SharedPreferences;

public class BoolPref extends PrefEntry {
    public final boolean value;

    public BoolPref(String key, boolean value) {
        super(key);
        this.value = value;
    }

    public BoolPref(ConfigKey key, boolean value) {
        super(key);
        this.value = value;
    }

    @Override
    public void writeTo(SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
