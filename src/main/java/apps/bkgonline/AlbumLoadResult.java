package apps.bkgonline;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/**
 * An album's data file as loaded for import: its actionAdd rows, the urlInfo table (may be null),
 * the update and typeData flags, where it came from, the data version and the file itself.
 */
public class AlbumLoadResult {
    public final Album album;
    public final JSONArray actionAdd;
    public final JSONObject urlInfo;
    public final boolean hasUpdate;
    public final int typeData;
    public final String source;
    public final int version;
    public final File file;

    public AlbumLoadResult(Album album, JSONArray actionAdd, JSONObject urlInfo, boolean hasUpdate, int typeData,
            String source, int version, File file) {
        this.album = album;
        this.actionAdd = actionAdd;
        this.urlInfo = urlInfo;
        this.hasUpdate = hasUpdate;
        this.typeData = typeData;
        this.source = source;
        this.version = version;
        this.file = file;
    }
}
