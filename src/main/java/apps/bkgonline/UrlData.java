package apps.bkgonline;

import org.json.JSONObject;

/**
 * One source of an album's data file: a hidden path, the index of the URL prefix it is joined to
 * (-1 for none), the checksum the file must match (empty for no check) and a source name for the
 * analytics labels.
 */
public class UrlData {
    public String url;
    public int prefixIndex;
    public String downloadOption;
    public String source;

    /** Reads {"url", "prefix", "checksum", "source"}. */
    public UrlData(JSONObject json) {
        url = json.optString("url");
        prefixIndex = json.optInt("prefix", -1);
        downloadOption = json.optString("checksum");
        source = json.optString("source");
    }
}
