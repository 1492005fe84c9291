// Stand-in for the Google Analytics v4 SDK entry point (GoogleAnalytics), under the name the app calls.
// The SDK is not served by any registry here; hits are kept in memory and logged, nothing is sent.
package apps.bkgonline;

import android.content.Context;

public class AnalyticsBuilder {
    private static AnalyticsBuilder instance;
    public int dispatchPeriod;

    public static synchronized AnalyticsBuilder getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsBuilder();
        }
        return instance;
    }

    public void setDispatchPeriod(int seconds) {
        dispatchPeriod = seconds;
    }

    public AnalyticsTracker newTracker(String trackingId) {
        return new AnalyticsTracker(trackingId);
    }
}
