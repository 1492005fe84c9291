package apps.bkgonline;

import android.view.View;

/** "DepthPage": the page on the left slides away; the next one rises from behind it, growing and fading in. */
public class DepthPageTransformer extends PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    protected void onTransform(View page, float position) {
        if (position <= 0 || position >= 1) return;
        holdInPlace(page, position);
        page.setAlpha(1 - position);
        float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
