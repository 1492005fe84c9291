/*
 * A preference entry holding a long, which writeTo puts under its key into a SharedPreferences
 * editor.
 */
package apps.bkgonline;

import android.content.SharedPreferences;

public class LongPref extends PrefEntry {
    public final long value;

    public LongPref(String key, long value) {
        super(key);
        this.value = value;
    }

    @Override
    public void writeTo(SharedPreferences.Editor editor) {
        editor.putLong(key, value);
    }
}
