/*
 * PopupWindow subclass that applies a styled overlap-anchor flag and popup background. The overlap
 * takes effect on all API levels because each show and update call applies the offset where
 * needed.
 */
package apps.bkgonline;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.widget.TintTypedArray;
import androidx.core.widget.PopupWindowCompat;

/**
 * PopupWindow that reads the overlap-anchor and background attributes. Below API 21 the overlap is
 * emulated by shifting yoff up by the anchor height. From API 21 on it is handed to
 * PopupWindowCompat.
 */
public class StyledPopupWindow extends PopupWindow {

    /**
     * Evaluated once when the class loads.
     */
    public static final boolean COMPAT_ENABLED = Build.VERSION.SDK_INT < 21;
    /**
     * Read only below API 21, where the offset is applied by hand.
     */
    public boolean mAboveAnchor;

    public StyledPopupWindow(Context context, AttributeSet attributeSet, int defStyle,
                       int defStyleRes) {
        super(context, attributeSet, defStyle, defStyleRes);
        initAttributes(context, attributeSet, defStyle, defStyleRes);
    }

    public final void initAttributes(Context context, AttributeSet attributeSet, int defStyle,
                                int defStyleRes) {
        // Resolves values from the attribute set, the default style attribute and the default
        // style resource.
        TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.PopupWindow, defStyle, defStyleRes);
        int menuType = R.styleable.PopupWindow_overlapAnchor;
        // Applied only when the attribute is present, so the window's default otherwise stays.
        if (a.hasValue(menuType)) {
            setOffsetEnabled(a.getBoolean(menuType, false));
        }
        setBackgroundDrawable(a.getDrawable(R.styleable.PopupWindow_android_popupBackground));
        // Recycled after the reads, since the values are no longer needed.
        a.recycle();
    }

    public final void setOffsetEnabled(boolean enabled) {
        if (COMPAT_ENABLED) {
            mAboveAnchor = enabled;
        } else {
            PopupWindowCompat.setOverlapAnchor(this, enabled);
        }
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        if (COMPAT_ENABLED && mAboveAnchor) {
            // For example, a 48-pixel anchor with yoff 0 gives -48, so the popup's top lines up
            // with the anchor's top instead of its bottom.
            yoff -= anchor.getHeight();
        }
        super.showAsDropDown(anchor, xoff, yoff);
    }

    @Override
    public void update(View anchor, int xoff, int yoff, int width, int height) {
        // The same shift keeps the overlap when the popup is repositioned.
        if (COMPAT_ENABLED && mAboveAnchor) {
            yoff -= anchor.getHeight();
        }
        super.update(anchor, xoff, yoff, width, height);
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        if (COMPAT_ENABLED && mAboveAnchor) {
            // The shift is also applied to the gravity overload.
            yoff -= anchor.getHeight();
        }
        super.showAsDropDown(anchor, xoff, yoff, gravity);
    }
}
