package apps.bkgonline;

import java.util.ArrayList;

/** Receives the recommended apps; the list is null when there are none. */
public interface AppListCallback {
    void onAppsLoaded(ArrayList<AppRecommendation> apps);
}
