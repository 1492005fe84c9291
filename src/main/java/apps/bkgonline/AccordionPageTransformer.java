package apps.bkgonline;

import android.view.View;

/** "Accordion": both pages fold at the edge they share, the leaving one shrinking as the other opens. */
public class AccordionPageTransformer extends PageTransformer {
    @Override
    protected void onTransform(View page, float position) {
        if (Math.abs(position) >= 1) return;
        page.setPivotX(position < 0 ? page.getWidth() : 0f);
        page.setScaleX(1 - Math.abs(position));
    }
}
