package apps.bkgonline;

import android.view.View;

/** "Default": the plain slide, pages untransformed. */
public class DefaultPageTransformer extends PageTransformer {
    @Override
    protected void onTransform(View page, float position) {
    }
}
