// Stand-in for the Google Analytics v4 Tracker, under the name the app calls.
// It adds the current screen name to each hit, keeps the hits in memory and logs them; nothing is sent.
package apps.bkgonline;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsTracker {
    public final String trackingId;
    public final List<Map<String, String>> sentHits = new ArrayList<>();
    private String screenName;

    public AnalyticsTracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String name) {
        screenName = name;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<>(hit);
        if (screenName != null) copy.put("&cd", screenName);
        sentHits.add(copy);
        Log.d("AnalyticsTracker", trackingId + " " + copy);
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }
}
