// Stand-in for the Google Analytics v4 HitBuilders.ScreenViewBuilder, under the name the app calls.
package apps.bkgonline;

import java.util.HashMap;
import java.util.Map;

public class ScreenViewBuilder {
    public Map<String, String> build() {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "screenview");
        return hit;
    }
}
