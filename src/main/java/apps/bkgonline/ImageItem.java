package apps.bkgonline;

import android.content.Context;

/**
 * One row of the tblPhoto table as the lists show it, or an ad placeholder (isBanner) between the
 * rows. Field names follow the table's columns (see BkgDatabase.PhotoTable).
 */
public class ImageItem {
    /** Primary key of the row. */
    public int id;
    /** The photo's id in the album data. */
    public String idPhoto;
    public int idAlbumRcm;
    /** Display position; downloaded rows are listed by it. */
    public int indexPhoto;
    public int typeUrl;
    public int type;
    /** 1 once the photo is downloaded (shown in the album list). */
    public int downloaded;
    public int verData;
    public int idDb;
    public int posDownload;
    public int isFav;
    /** Favourite order: the newest favourite has the highest value. */
    public int idFav;
    public String name;
    public String url;
    public String server;
    public String serverThumb;
    public String nameThumb;
    public String urlThumb;
    public String serverOriginal;
    public String nameOriginal;
    public String urlOriginal;
    public int width;
    public int height;
    public int widthOriginal;
    public int heightOriginal;
    /** True for an ad placeholder; bannerIndex is then the ad slot it shows. */
    public boolean isBanner;
    public int bannerIndex;

    /** The stored url is whole: the album data gives each photo its full URL. */
    public void setUrl(Context context, String url) {
        this.url = url;
    }

    public void setUrlThumb(Context context, String urlThumb) {
        this.urlThumb = urlThumb;
    }
}
