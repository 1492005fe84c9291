// Stand-in for the AppLovin SDK entry point (not served by any registry here). It only records the SDK key it
// was started with; no network is reached.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static AppLovinSdk instance;
    private String sdkKey;

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    public void initializeSdk(String sdkKey) {
        this.sdkKey = sdkKey;
    }
}
