// Stand-in for the Pangle SDK entry point (not served by any registry here). No network can be reached, so
// init reports failure through the callback, on the main looper as the SDK does.
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PAGSdk {
    public interface PAGInitCallback {
        void success();

        void fail(int code, String message);
    }

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.fail(-1, "stand-in: no ad network"));
    }
}
