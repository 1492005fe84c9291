// Stand-in for the Google Mobile Ads SDK entry point (not served by any registry here). It only records
// that the SDK was started; no network is reached.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }
}
