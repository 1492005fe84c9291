/*
 * A preference entry holding a fixed string, which writeTo puts into a SharedPreferences editor
 * under the entry's key.
 */
package apps.bkgonline;

import android.content.SharedPreferences;

public class StringSetting extends PrefEntry {
    public final String value;

    public StringSetting(ConfigKey key, String value) {
        super(key);
        this.value = value;
    }

    @Override
    public void writeTo(SharedPreferences.Editor editor) {
        editor.putString(key, value);
    }
}
