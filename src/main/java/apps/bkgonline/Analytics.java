package apps.bkgonline;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import td368.apps.bkgonline.app.MyApplication;

/**
 * The app's analytics, sent through Firebase Analytics.
 */
public class Analytics {

    private static FirebaseAnalytics firebase() {
        return MyApplication.getFirebaseAnalytics();
    }

    /** Logs each event under its category with its label or value. */
    public static void logEvent(AnalyticsEvent... events) {
        for (AnalyticsEvent event : events) {
            firebase().logEvent(event.category, event.toBundle());
        }
    }

    public static void logEvent(String category, String label) {
        logEvent(new AnalyticsEvent(category, label));
    }

    /** Logs an event that has only a name. */
    public static void logEvent(String name) {
        firebase().logEvent(name, new Bundle());
    }

    /** Logs an event under its own name, carrying another event's category and label. */
    public static void logEvent(String name, AnalyticsEvent event) {
        Bundle params = event.toBundle();
        params.putString("category", event.category);
        firebase().logEvent(name, params);
    }

    public static void setUserProperties(AnalyticsAppEntry... entries) {
        for (AnalyticsAppEntry entry : entries) {
            firebase().setUserProperty(entry.name, entry.value);
        }
    }

    public static void setScreen(Activity activity, String screenName) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        params.putString("screen_class", activity.getClass().getSimpleName());
        firebase().logEvent("screen_view", params);
    }
}
