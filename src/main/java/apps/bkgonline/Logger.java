package apps.bkgonline;

import android.util.Log;

/** Debug log lines to Logcat. */
public class Logger {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
