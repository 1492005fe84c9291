package apps.bkgonline;

import android.os.Bundle;

/**
 * An analytics event: its name (a category such as "Actions") and a label.
 */
public class AnalyticsEvent {
    public final String category;
    public final String label;

    public AnalyticsEvent(String category, String label) {
        this.category = category;
        this.label = label;
    }

    public Bundle toBundle() {
        Bundle params = new Bundle();
        params.putString("label", label);
        return params;
    }
}
