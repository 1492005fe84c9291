/*
 * Answers each typed settings read from the Remote Config values stored under the key's remoteKey,
 * narrowing numbers to the type asked for.
 */
package apps.bkgonline;

/** The settings as Remote Config holds them, read by {@link ConfigKey#remoteKey}. */
public class RemoteConfigSource implements ConfigReader {
    public final RemoteConfig remoteConfig;

    public RemoteConfigSource(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    @Override
    public String getString(ConfigKey key) {
        return remoteConfig.getString(key.remoteKey);
    }

    @Override
    public long getLong(ConfigKey key) {
        return remoteConfig.getLong(key.remoteKey);
    }

    @Override
    public boolean getBool(ConfigKey key) {
        return remoteConfig.getBoolean(key.remoteKey);
    }

    @Override
    public int getInt(ConfigKey key) {
        // The long is cast down, so values outside the int range wrap: 4294967297 reads as 1.
        return (int) remoteConfig.getLong(key.remoteKey);
    }

    @Override
    public float getFloat(ConfigKey key) {
        return (float) remoteConfig.getDouble(key.remoteKey);
    }

    @Override
    public String getIndexedString(ConfigKey key, String suffix) {
        // The suffix is joined with no separator, so suffix "2" reads the remoteKey followed
        // directly by 2.
        return remoteConfig.getString(key.remoteKey + suffix);
    }
}
