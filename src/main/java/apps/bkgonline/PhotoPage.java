package apps.bkgonline;

import java.util.ArrayList;

/**
 * One page of photo rows read from the database: the rows, the same rows with ad placeholders
 * between them (null when no ads are laid out), and whether the read went past the last row.
 */
public class PhotoPage {
    public ArrayList<ImageItem> items;
    public ArrayList<ImageItem> itemsWithBanners;
    public boolean reachedEnd;
}
