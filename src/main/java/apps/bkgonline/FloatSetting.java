/*
 * Pairs a preference key with a float, which writeTo puts into the editor; the caller still
 * commits or applies it.
 */
package apps.bkgonline;

import android.content.SharedPreferences;

public class FloatSetting extends PrefEntry {
    public final float value;

    public FloatSetting(ConfigKey key, float value) {
        super(key);
        this.value = value;
    }

    @Override
    public void writeTo(SharedPreferences.Editor editor) {
        editor.putFloat(key, value);
    }
}
