package apps.bkgonline;

import android.view.View;

/** "Tablet": the pages are two faces of a cube turning about the edge they share. */
public class CubePageTransformer extends PageTransformer {
    @Override
    protected void onTransform(View page, float position) {
        if (Math.abs(position) >= 1) return;
        page.setPivotX(position < 0 ? page.getWidth() : 0f);
        page.setRotationY(90 * position);
    }
}
