package apps.bkgonline;

import android.os.Bundle;

/**
 * An analytics event that carries a number instead of a label.
 */
public class AnalyticsLongValue extends AnalyticsEvent {
    public final long value;

    public AnalyticsLongValue(String name, long value) {
        super(name, null);
        this.value = value;
    }

    @Override
    public Bundle toBundle() {
        Bundle params = new Bundle();
        params.putLong("value", value);
        return params;
    }
}
