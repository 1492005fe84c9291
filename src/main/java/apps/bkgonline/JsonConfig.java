package apps.bkgonline;

import org.json.JSONObject;

/**
 * The settings as the downloaded config file (myDataConfig.json) holds them, read by
 * {@link ConfigKey#key}. A key the file lacks reads as "", 0 or false.
 */
public class JsonConfig implements ConfigReader {
    public final JSONObject json;

    public JsonConfig(JSONObject json) {
        this.json = json;
    }

    @Override
    public String getString(ConfigKey key) {
        return json.optString(key.key);
    }

    @Override
    public long getLong(ConfigKey key) {
        return json.optLong(key.key);
    }

    @Override
    public boolean getBool(ConfigKey key) {
        return json.optBoolean(key.key);
    }

    @Override
    public int getInt(ConfigKey key) {
        return json.optInt(key.key);
    }

    @Override
    public float getFloat(ConfigKey key) {
        return (float) json.optDouble(key.key, 0);
    }

    @Override
    public String getIndexedString(ConfigKey key, String suffix) {
        return json.optString(key.key + suffix);
    }
}
