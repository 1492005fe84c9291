package apps.bkgonline;

import android.view.View;

/** "ZoomOut": pages shrink and fade as they leave the centre and grow back as they reach it. */
public class ZoomPageTransformer extends PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    protected void onTransform(View page, float position) {
        if (Math.abs(position) >= 1) return;
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(MIN_ALPHA + (1 - MIN_ALPHA) * (scale - MIN_SCALE) / (1 - MIN_SCALE));
    }
}
