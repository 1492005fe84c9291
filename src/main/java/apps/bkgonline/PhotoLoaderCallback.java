package apps.bkgonline;

import java.util.ArrayList;

/** A photo screen that MainActivity fills with album or favourite photos. */
public interface PhotoLoaderCallback {
    /** A first page replaces the list; position and offset are handed back unchanged. */
    void onListLoaded(ArrayList<ImageItem> photos, int position, int offset);

    /**
     * Photos from the daily download, to put before the list; with replaceAll the list given is the
     * whole list again with its ad cells laid out anew.
     */
    void onNewPhotosLoaded(boolean replaceAll, ArrayList<ImageItem> photos);

    /** The next page of the list, to append. */
    void onPageLoaded(ArrayList<ImageItem> photos);

    /** Photos from the saved quota, appended after the list. */
    void onMorePhotosLoaded(ArrayList<ImageItem> photos);

    void setLoading(boolean loading);
}
