package apps.bkgonline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** File and network helpers for the config and data downloads. */
public class ConfigFileUtils {

    /** True when a network connection is available. */
    public static boolean isDeviceSupported(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
