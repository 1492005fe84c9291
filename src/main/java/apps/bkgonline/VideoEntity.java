package apps.bkgonline;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;

/**
 * One row of the tblDataVideoRcm table as the lists and the video screen show it, or an ad
 * placeholder (isBanner) between the rows. Field names follow the table's columns (see
 * BkgDatabase.VideoTable).
 */
public class VideoEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Primary key of the row. */
    public int id;
    /** The recommendation item (VideoRcmItem.id) the video belongs to. */
    public int idAlbum;
    /** The video's id in the item's data. */
    public String idData;
    public int indexData;
    public int typeUrl;
    public int type;
    public int verData;
    public int idDb;
    public String server;
    public String name;
    public String extension;
    public String url;
    public String serverThumb;
    public String nameThumb;
    public String extensionThumb;
    public String urlThumb;
    public int width;
    public int height;
    /** Size of the video file in bytes. */
    public int length;
    public int duration;
    /** 1 once the user saved the video (isDLed). */
    public int downloaded;
    /** Order of the save among all saved videos (indexDLed). */
    public int indexDownloaded;
    /** 1 when it was saved as a premium user. */
    public int saveByPremium;
    public int downloadStatus;
    /** True for an ad placeholder; bannerIndex is then the ad slot it shows. */
    public boolean isBanner;
    public int bannerIndex;

    public void setName(String name) {
        this.name = name;
    }

    public void setNameThumb(String nameThumb) {
        this.nameThumb = nameThumb;
    }

    /** The stored url is whole: the item data gives each video its full URL. */
    public void setUrl(Context context, String url) {
        this.url = url;
    }

    public void setUrlThumb(Context context, String urlThumb) {
        this.urlThumb = urlThumb;
    }

    /** 1 when the row is marked saved, else 0. */
    public int computeDownloadStatus() {
        return downloaded == 1 ? 1 : 0;
    }

    public boolean isDownloaded() {
        return downloaded == 1;
    }

    /** Whether the save counts as a premium save (MainActivity.recordDownload). */
    public boolean toDownloadRecord() {
        return saveByPremium == 1;
    }

    /**
     * The local file name of the video, name plus extension. Example: "clip0" and "mp4" give
     * "clip0.mp4".
     */
    public String getFileName() {
        return TextUtils.isEmpty(extension) ? name : name + "." + extension;
    }
}
