package apps.bkgonline;

import java.util.ArrayList;

/** The Videos tab, filled by MainActivity with a recommendation item's videos. */
public interface VideoPageCallback {
    /** A first page replaces the list; position and offset are handed back unchanged. */
    void onListLoaded(ArrayList<VideoEntity> videos, int position, int offset);

    /** The next page of the list, to append. */
    void onPageLoaded(ArrayList<VideoEntity> videos);
}
