package apps.bkgonline;

import java.io.File;

/**
 * A saved photo file in the app's photo folder, or an ad placeholder (isAd) between them.
 */
public class PhotoItem {
    public File file;
    public boolean isAd;
    /** The ad slot an ad placeholder shows. */
    public int adIndex;
}
