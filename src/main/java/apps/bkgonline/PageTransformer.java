package apps.bkgonline;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A preset page transition of CustomViewPager. Each page starts from no transform, so a preset that
 * replaces another leaves nothing of it behind; position is the page's offset from the centre in
 * page widths (0 centred, -1 one page to the left, 1 one to the right).
 */
public abstract class PageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(1f);
        page.setTranslationX(0f);
        page.setScaleX(1f);
        page.setScaleY(1f);
        page.setRotationX(0f);
        page.setRotationY(0f);
        page.setPivotX(page.getWidth() / 2f);
        page.setPivotY(page.getHeight() / 2f);
        onTransform(page, position);
    }

    protected abstract void onTransform(View page, float position);

    /** Keeps a page where the centred page is, undoing the pager's slide. */
    protected static void holdInPlace(View page, float position) {
        page.setTranslationX(-page.getWidth() * position);
    }
}
