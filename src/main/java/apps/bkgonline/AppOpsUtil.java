/*
 * Wraps two app-op calls behind an API level 23 check: checkOp notes a proxied operation without
 * throwing and returns 1 on older devices, and permissionToOp returns null there.
 */
package apps.bkgonline;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;

public final class AppOpsUtil {
    public static int checkOp(Context context, String op, String proxiedPackageName) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, proxiedPackageName);
        }
        return 1;
    }

    public static String permissionToOp(String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            return AppOpsManager.permissionToOp(permission);
        }
        return null;
    }
}
