package apps.bkgonline;

import android.view.View;

/** "FlipHorizontal": the page stays in place and turns about its vertical axis like a card; the back shows the next page. */
public class RotatePageTransformer extends PageTransformer {
    @Override
    protected void onTransform(View page, float position) {
        holdInPlace(page, position);
        page.setRotationY(180 * position);
        page.setAlpha(Math.abs(position) < 0.5f ? 1f : 0f);
    }
}
