// Stand-in for Firebase Remote Config (FirebaseRemoteConfig; firebase-config is served by no registry
// here), under the names the app calls. It holds the defaults read from an XML resource in the
// <defaultsMap><entry><key/><value/></entry></defaultsMap> format and serves them through typed
// getters. There is no Remote Config server: fetchAndActivate fails at once, so the defaults stay.
package apps.bkgonline;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RemoteConfig {
    private static RemoteConfig instance;
    private final Application application;
    private final Map<String, String> defaults = new HashMap<>();
    public ConfigSettings configSettings = new ConfigSettings.Builder().build();

    private RemoteConfig(Application application) {
        this.application = application;
    }

    /** The instance of the running application; a new application (process) gets a new one. */
    public static synchronized RemoteConfig getInstance() {
        Application app = currentApplication();
        if (instance == null || instance.application != app) {
            instance = new RemoteConfig(app);
        }
        return instance;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("Remote Config needs a running application", e);
        }
    }

    public void setConfigSettings(ConfigSettings settings) {
        configSettings = settings;
    }

    /** Reads the defaults from the app's XML resource, e.g. R.xml.default_config. */
    public void setDefaults(int xmlResourceId) {
        setDefaults(application.getResources().getXml(xmlResourceId));
    }

    /** Replaces the defaults with the key/value entries that the parser reads. */
    public void setDefaults(XmlPullParser parser) {
        Map<String, String> read = new HashMap<>();
        try {
            String tag = null, key = null, value = null;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (type == XmlPullParser.TEXT && tag != null) {
                    if (tag.equals("key")) key = parser.getText().trim();
                    else if (tag.equals("value")) value = parser.getText();
                } else if (type == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("entry") && key != null) {
                        read.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable Remote Config defaults", e);
        }
        defaults.clear();
        defaults.putAll(read);
    }

    /** No server to fetch from: the task has already failed, and the defaults stay active. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forException(new IOException("No Remote Config server; the defaults stay active"));
    }

    /** The value for key, "" when there is none. */
    public String getString(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }

    /** True for "true", "1", "yes", "on" (any case); false for anything else. */
    public boolean getBoolean(String key) {
        String value = getString(key).trim().toLowerCase();
        return value.equals("true") || value.equals("1") || value.equals("yes") || value.equals("on");
    }

    /** The value as a number, 0 when it is not one; a fractional value is truncated. */
    public long getLong(String key) {
        String value = getString(key).trim();
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return (long) getDouble(key);
        }
    }

    /** The value as a number, 0 when it is not one. */
    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
