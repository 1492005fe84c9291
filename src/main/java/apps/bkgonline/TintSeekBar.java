/*
 * Draws a seek bar through a TintSeekBarHelper, which loads attributes at construction, follows
 * drawable state changes and draws tick marks after the normal drawing. The two-argument
 * constructor uses the seekBarStyle attribute.
 */
package apps.bkgonline;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.ThemeUtils;
import androidx.appcompat.widget.TintSeekBarHelper;

public class TintSeekBar extends SeekBar {
    public final TintSeekBarHelper helper;

    public TintSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.seekBarStyle);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        helper.applyDrawableState();
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        helper.jumpDrawableState();
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        helper.drawTickMarks(canvas);
    }

    public TintSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The AppCompat theme is checked before the helper loads attributes with the same
        // defStyle.
        ThemeUtils.checkAppCompatTheme(this, getContext());
        helper = new TintSeekBarHelper(this);
        helper.loadAttributes(attrs, defStyle);
    }
}
