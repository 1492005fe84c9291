package apps.bkgonline;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * A video recommendation item's data file as loaded for import: the item's pref key and id, its
 * actionAdd rows, the urlInfo table (may be null), the update and typeData flags, where it came
 * from, the data version and the file itself.
 */
public class VideoRcmResult {
    private final String key;
    private final int id;
    private final JSONArray actions;
    private final JSONObject urlInfo;
    private final boolean hasUpdate;
    private final int typeData;
    private final String source;
    private final int version;
    private final File file;

    public VideoRcmResult(String key, int id, JSONArray actions, JSONObject urlInfo, boolean hasUpdate, int typeData,
            String source, int version, File file) {
        this.key = key;
        this.id = id;
        this.actions = actions;
        this.urlInfo = urlInfo;
        this.hasUpdate = hasUpdate;
        this.typeData = typeData;
        this.source = source;
        this.version = version;
        this.file = file;
    }

    public String getKey() {
        return key;
    }

    public int getId() {
        return id;
    }

    public JSONArray getActions() {
        return actions;
    }

    public JSONObject getUrlInfo() {
        return urlInfo;
    }

    public boolean hasUpdate() {
        return hasUpdate;
    }

    public int getTypeData() {
        return typeData;
    }

    public String getSource() {
        return source;
    }

    public int getVersion() {
        return version;
    }

    public File getFile() {
        return file;
    }
}
