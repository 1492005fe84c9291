package apps.bkgonline;

/**
 * One source of the app's settings, read by {@link ConfigKey}: Remote Config
 * ({@link RemoteConfigSource}) or the downloaded config file ({@link JsonConfig}). The splash
 * compares two sources key by key to pick the newer one.
 */
public interface ConfigReader {
    String getString(ConfigKey key);

    long getLong(ConfigKey key);

    boolean getBool(ConfigKey key);

    int getInt(ConfigKey key);

    float getFloat(ConfigKey key);

    /** The string kept under the key's name plus suffix, e.g. ERC_BLACKLIST + "1". */
    String getIndexedString(ConfigKey key, String suffix);

    /** 0 when both sources hold the same number, 1 when this one's is larger, -1 when other's is. */
    default int compareInt(ConfigReader other, ConfigKey key) {
        return Integer.compare(getInt(key), other.getInt(key));
    }

    /**
     * 0 when both sources hold the same text (absent counts as empty). Otherwise the longer text,
     * a list that has grown, wins: 1 for this one, -1 for other; equal lengths go by text order.
     */
    default int compareString(ConfigReader other, ConfigKey key) {
        String mine = getString(key), theirs = other.getString(key);
        mine = mine == null ? "" : mine;
        theirs = theirs == null ? "" : theirs;
        int byLength = Integer.compare(mine.length(), theirs.length());
        return byLength != 0 ? byLength : Integer.signum(mine.compareTo(theirs));
    }
}
