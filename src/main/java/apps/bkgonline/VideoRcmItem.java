package apps.bkgonline;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A video recommendation item from the config list ERC_ENC_DATA_VIDEO_RCM_JS_ARR: its id (the
 * idAlbum of its rows in tblDataVideoRcm), pref and file key, title, the latest data version, the
 * version usable now, its login and hidden-type gates, and the data file sources per version.
 */
public class VideoRcmItem implements Cloneable {
    public int id;
    public String key;
    public String title;
    public int latestVersion;
    /** The data version whose rows are shown now; rows of later versions stay hidden. */
    public int loadedVersion;
    public int minLoginCount;
    public int typeHidden;
    public HashMap<Integer, ArrayList<VideoFileInfo>> dataLinks;

    /**
     * Reads {"id", "key", "name", "ver", "minLogin", "maxType", "data": {"<version>": [source,
     * ...]}}; each source is read by VideoFileInfo.
     */
    public VideoRcmItem(JSONObject json) {
        id = json.optInt("id");
        key = json.optString("key");
        title = json.optString("name");
        latestVersion = json.optInt("ver");
        minLoginCount = json.optInt("minLogin");
        typeHidden = json.optInt("maxType");
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            dataLinks = new HashMap<>();
            Iterator<String> versions = data.keys();
            while (versions.hasNext()) {
                String version = versions.next();
                JSONArray sources = data.optJSONArray(version);
                ArrayList<VideoFileInfo> links = new ArrayList<>();
                for (int i = 0; sources != null && i < sources.length(); i++) {
                    links.add(new VideoFileInfo(sources.optJSONObject(i)));
                }
                dataLinks.put(Integer.parseInt(version), links);
            }
        }
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(key);
    }

    /** The highest verData of the rows shown (BkgDatabase.VideoTable paging). */
    public int getVerData() {
        return loadedVersion;
    }

    /** True when the other item is another item or shows another data version. */
    public boolean isDifferent(VideoRcmItem other) {
        return other == null || id != other.id || loadedVersion != other.loadedVersion || !TextUtils.equals(key, other.key);
    }

    @Override
    public VideoRcmItem clone() {
        try {
            return (VideoRcmItem) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
