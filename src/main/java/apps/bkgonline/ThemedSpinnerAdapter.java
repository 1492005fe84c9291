package apps.bkgonline;

import android.content.res.Resources;
import android.widget.SpinnerAdapter;

public interface ThemedSpinnerAdapter extends SpinnerAdapter {
    /**
     * Sets the {@link android.content.res.Resources.Theme Resources.Theme} against
     * which drop-down views are inflated.
     *
     * @param theme the theme against which to inflate drop-down views
     * @see #getDropDownViewTheme()
     */
    void setDropDownViewTheme(Resources.Theme theme);

    /**
     * Returns the {@link android.content.res.Resources.Theme Resources.Theme} against which
     * drop-down views are inflated.
     *
     * @return the theme against which drop-down views are inflated
     * @see #setDropDownViewTheme(Resources.Theme)
     */
    Resources.Theme getDropDownViewTheme();
}
