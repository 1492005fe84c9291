/*
 * Pairs a preference key, given as a string or a ConfigKey, with an int that writeTo puts into an
 * editor the caller must commit or apply.
 */
package apps.bkgonline;

import android.content.SharedPreferences;

public class IntParam extends PrefEntry {
    public final int value;

    public IntParam(String key, int value) {
        super(key);
        this.value = value;
    }

    public IntParam(ConfigKey key, int value) {
        super(key);
        this.value = value;
    }

    @Override
    public void writeTo(SharedPreferences.Editor editor) {
        editor.putInt(key, value);
    }
}
