package apps.bkgonline;

import org.json.JSONObject;

/**
 * One recommended app from the config list ERC_ENC_LIST_RCM_APP_JS_ARR, an entry such as
 * {"name":"Photo Editor","packageName":"com.example.editor","minSdkVersion":21,"minLoginCount":3}.
 */
public class AppRecommendation {
    public String name;
    public String packageName;
    /** The device API level and the login count it needs before it is shown. */
    public int minSdkVersion;
    public int minLoginCount;
    /** Found among the installed packages now, and recorded as installed on an earlier check. */
    public boolean installed;
    public boolean previouslyInstalled;

    public AppRecommendation(JSONObject json) {
        packageName = json.optString("packageName");
        name = json.optString("name", packageName);
        minSdkVersion = json.optInt("minSdkVersion");
        minLoginCount = json.optInt("minLoginCount");
    }
}
