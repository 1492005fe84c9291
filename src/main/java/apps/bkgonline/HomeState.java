package apps.bkgonline;

import java.io.Serializable;

/**
 * The home screen's state handed from screen to screen: the shown tab and the first visible row
 * and its offset in the Photos and Videos grids.
 */
public class HomeState implements Serializable {
    public int page;
    public int photoPosition;
    public int photoOffset;
    public int videoPosition;
    public int videoOffset;
}
