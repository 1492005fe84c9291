/*
 * Hands the AppLovin SDK key to the SDK's initialization, using the given activity as context.
 */
package apps.bkgonline;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;

/**
 * Starts the AppLovin SDK.
 */
public class AdDispatcher {

    public static void dispatch(Activity activity, String sdkKey) {
        AppLovinSdk.getInstance(activity).initializeSdk(sdkKey);
    }
}
