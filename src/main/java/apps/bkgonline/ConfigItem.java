package apps.bkgonline;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the local config editor: a {@link ConfigKey}, its position in the list, and its
 * default, the value Remote Config's defaults hold for it. A value has the kind the key's name
 * ends with: _BOOL a boolean, _INT or _DOUBLE a number, anything else text.
 */
public class ConfigItem {
    public final int position;
    public final ConfigKey configKey;
    public final String key;
    public final String label;
    public final Object defaultValue;

    public ConfigItem(int position, ConfigKey configKey) {
        this.position = position;
        this.configKey = configKey;
        key = configKey.key;
        label = configKey.name();
        defaultValue = readRemote(RemoteConfig.getInstance());
    }

    /** The text as a value of this key's kind, or null when it is not one. */
    public Object parse(String text) {
        String name = configKey.name();
        if (name.endsWith("_BOOL")) {
            return text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false") ? Boolean.valueOf(text) : null;
        }
        if (name.endsWith("_INT") || name.endsWith("_DOUBLE")) {
            try {
                return Long.valueOf(text);
            } catch (NumberFormatException e) {
                try {
                    return Double.valueOf(text);
                } catch (NumberFormatException notNumber) {
                    return null;
                }
            }
        }
        return text;
    }

    /** Remote Config's value for this key, of its kind (false or 0 when it holds none). */
    public Object readRemote(RemoteConfig remoteConfig) {
        Object value = parse(remoteConfig.getString(configKey.remoteKey));
        if (value == null) {
            value = configKey.name().endsWith("_BOOL") ? (Object) Boolean.FALSE : (Object) 0L;
        }
        return value;
    }

    /** Puts the text into config when it is a value of this key's kind; true when that changed it. */
    public boolean updateValue(JSONObject config, String text) throws JSONException {
        Object value = parse(text);
        if (value == null || String.valueOf(value).equals(config.optString(key, null))) {
            return false;
        }
        config.put(key, value);
        return true;
    }

    public void copyFromRemote(JSONObject config, RemoteConfig remoteConfig) throws JSONException {
        config.put(key, readRemote(remoteConfig));
    }
}
