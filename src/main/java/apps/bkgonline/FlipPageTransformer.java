package apps.bkgonline;

import android.view.View;

/** "FlipPage": the page stays in place and flips over about its horizontal axis like a note pad leaf. */
public class FlipPageTransformer extends PageTransformer {
    @Override
    protected void onTransform(View page, float position) {
        holdInPlace(page, position);
        page.setRotationX(180 * position);
        page.setAlpha(Math.abs(position) < 0.5f ? 1f : 0f);
    }
}
