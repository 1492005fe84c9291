package apps.bkgonline;

import java.util.ArrayList;

/** The steps of a video-recommendation data sync that RcmHelper runs for MainActivity. */
public interface VideoRecommendCallback<T> {
    /** The items whose data should be loaded now; null or empty ends the sync. */
    ArrayList<T> selectItems(String tag);

    /** Loads one item's data file (off the main thread); null when it failed. */
    VideoRcmResult loadData(T item);

    /** Stores one loaded result; true when it was saved. */
    boolean saveData(VideoRcmResult result);

    /** Called once all items are done; true asks for another sync round. */
    boolean onDownloadFinished(int totalReq, int currentDownloaded, String tag, String errorMessage);
}
