// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (not served by any registry
// here), under the names the app calls. It only holds the minimum fetch interval; RemoteConfig has
// no server to fetch from.
package apps.bkgonline;

public class ConfigSettings {
    public final long minimumFetchIntervalInSeconds;

    private ConfigSettings(Builder builder) {
        minimumFetchIntervalInSeconds = builder.minimumFetchInterval;
    }

    public static class Builder {
        private long minimumFetchInterval = 12 * 3600L;

        public Builder setMinimumFetchInterval(long seconds) {
            minimumFetchInterval = seconds;
            return this;
        }

        public ConfigSettings build() {
            return new ConfigSettings(this);
        }
    }
}
