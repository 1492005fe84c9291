package apps.bkgonline;

import org.json.JSONObject;

/**
 * One source of a video recommendation item's data file: a hidden path, the index of the server
 * URL it is joined to (-1 for none), the checksum the file must match (empty for no check) and a
 * source name for the analytics labels.
 */
public class VideoFileInfo {
    public String path;
    public String name;
    public int serverIndex;
    public String checksum;

    /** Reads {"url", "prefix", "checksum", "source"}. */
    public VideoFileInfo(JSONObject json) {
        path = json.optString("url");
        serverIndex = json.optInt("prefix", -1);
        checksum = json.optString("checksum");
        name = json.optString("source");
    }
}
