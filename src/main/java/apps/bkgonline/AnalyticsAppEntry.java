/*
 * Name and value pair that Analytics.setUserProperties passes to Firebase as one user property.
 */
package apps.bkgonline;

/**
 * An analytics user property.
 */
public class AnalyticsAppEntry {
    public final String name;
    public final String value;

    public AnalyticsAppEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
