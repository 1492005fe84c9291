// Stand-in for AppCompat's package-private AppCompatSeekBarHelper under the name and methods that TintSeekBar calls. It
// sits in AppCompat's package only to reach that helper, which does the tinting and tick-mark work.
package androidx.appcompat.widget;

import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class TintSeekBarHelper extends AppCompatSeekBarHelper {
    public TintSeekBarHelper(SeekBar view) {
        super(view);
    }

    public void loadAttributes(AttributeSet attrs, int defStyleAttr) {
        loadFromAttributes(attrs, defStyleAttr);
    }

    public void applyDrawableState() {
        drawableStateChanged();
    }

    public void jumpDrawableState() {
        jumpDrawablesToCurrentState();
    }

    @Override
    public void drawTickMarks(Canvas canvas) {
        super.drawTickMarks(canvas);
    }
}
