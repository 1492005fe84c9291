package apps.bkgonline;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A photo album from the config list ERC_ENC_DATA_RCM_PHOTO_JS_ARR: its id (the idAlbumRcm of its
 * rows in tblPhoto), pref and file key, name, the latest data version, the version usable now,
 * the number of photos shown at once from version 0, the download quotas, its login and
 * hidden-type gates, and the data file sources per version.
 */
public class Album implements Cloneable {
    public int id;
    public String albumKey;
    public String name;
    /** The latest data version; an album already at it is not downloaded again. */
    public int skipValue;
    /** The data version whose rows are shown now (see countPending). */
    public int pendingCount;
    /** Photos of version 0 that are shown as downloaded at once. */
    public int limit;
    /** Photos one daily download takes (0 or less: 100). */
    public int loadLimit;
    /** Download quota added each day, up to maxCount (0 or less: no cap). */
    public int dailyCount;
    public int maxCount;
    /** The saved quota an album starts with. */
    public int defaultSavedCount;
    public int minLogin;
    public int maxType;
    public HashMap<Integer, ArrayList<UrlData>> urlsByVersion;

    /** An album with no data sources; (0, 0, 0) is the placeholder album. */
    public Album(int id, int skipValue, int pendingCount) {
        this.id = id;
        this.skipValue = skipValue;
        this.pendingCount = pendingCount;
    }

    /**
     * Reads {"id", "key", "name", "ver", "limit", "loadLimit", "daily", "max", "saved", "minLogin",
     * "maxType", "data": {"<version>": [source, ...]}}; each source is read by UrlData.
     */
    public Album(JSONObject json) {
        id = json.optInt("id");
        albumKey = json.optString("key");
        name = json.optString("name");
        skipValue = json.optInt("ver");
        limit = json.optInt("limit");
        loadLimit = json.optInt("loadLimit");
        dailyCount = json.optInt("daily");
        maxCount = json.optInt("max");
        defaultSavedCount = json.optInt("saved");
        minLogin = json.optInt("minLogin");
        maxType = json.optInt("maxType");
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            urlsByVersion = new HashMap<>();
            Iterator<String> versions = data.keys();
            while (versions.hasNext()) {
                String version = versions.next();
                JSONArray sources = data.optJSONArray(version);
                ArrayList<UrlData> links = new ArrayList<>();
                for (int i = 0; sources != null && i < sources.length(); i++) {
                    links.add(new UrlData(sources.optJSONObject(i)));
                }
                urlsByVersion.put(Integer.parseInt(version), links);
            }
        }
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(albumKey);
    }

    /** The data version whose rows are shown, the upper bound on verData when paging. */
    public int getDataType() {
        return pendingCount;
    }

    /** Pref of the remaining download quota. */
    public String getDownloadCountKey() {
        return albumKey + "_countDL";
    }

    /** Pref of the remaining saved quota. */
    public String getSavedCountKey() {
        return albumKey + "_countSaved";
    }

    /**
     * The data version usable now, or -1 while none is; the photo twin of
     * MainActivity.getVideoLoadedVersion. Prefs: albumKey + "_currentVer" (the version to load
     * next) and albumKey + "_isLoadedVer_" + version.
     */
    public int countPending(BannerAdActivity activity) {
        try {
            int currentVer = activity.getIntPref(albumKey + "_currentVer");
            if (activity.getBoolPref(albumKey + "_isLoadedVer_" + currentVer)) {
                if (currentVer >= skipValue) {
                    return skipValue;
                }
                // loaded but older than the latest: the database tells how far the rows go
                BkgDatabase.getInstance(activity);
                int dbVer = BkgDatabase.PhotoTable.getPhotoMaxVerData(id);
                if (dbVer >= skipValue) {
                    activity.putIntPref(albumKey + "_currentVer", dbVer);
                    activity.putBoolPref(albumKey + "_isLoadedVer_" + dbVer, true);
                    return skipValue;
                }
                // the next version is loaded next, the loaded one is shown meanwhile
                activity.putIntPref(albumKey + "_currentVer", dbVer + 1);
                return currentVer;
            }
            if (currentVer > 0) {
                return currentVer - 1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return -1;
    }

    /** True when the other album is another album or shows another data version. */
    public boolean differsFrom(Album other) {
        return other == null || id != other.id || pendingCount != other.pendingCount || !TextUtils.equals(albumKey, other.albumKey);
    }

    @Override
    public Album clone() {
        try {
            return (Album) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
