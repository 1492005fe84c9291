package apps.bkgonline;

import java.util.ArrayList;

/** The steps of a RcmHelper data sync, each called on a background thread. */
public interface VideoRecommendCallback<T> {
    /** The items to load now; null or empty ends the sync. */
    ArrayList<T> selectItems(String tag);

    /** Loads one item's data file; null when it cannot be had. */
    VideoRcmResult loadData(T item);

    /** Writes one loaded file into the database; true when written. */
    boolean saveData(VideoRcmResult result);

    /**
     * After all items: totalReq items were selected and currentDownloaded written; tag lists the
     * written ones and errorMessage the others ("_source-id-version" each). The result is handed to
     * the sync's listener.
     */
    boolean onDownloadFinished(int totalReq, int currentDownloaded, String tag, String errorMessage);
}
