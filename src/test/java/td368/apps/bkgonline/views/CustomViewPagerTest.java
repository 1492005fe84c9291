package td368.apps.bkgonline.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apps.bkgonline.AccordionPageTransformer;
import apps.bkgonline.CubePageTransformer;
import apps.bkgonline.DefaultPageTransformer;
import apps.bkgonline.DepthPageTransformer;
import apps.bkgonline.FlipPageTransformer;
import apps.bkgonline.RotatePageTransformer;
import apps.bkgonline.ZoomPageTransformer;

@RunWith(RobolectricTestRunner.class)
public class CustomViewPagerTest {

    private static CustomViewPager newPager(int pages) {
        // the pager adds pages only while attached to a window
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomViewPager pager = new CustomViewPager(activity, null);
        activity.setContentView(pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });
        pager.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 400, 400);
        return pager;
    }

    @Test
    public void scrollDurationFactorSlowsPageTurns() {
        CustomViewPager pager = newPager(3);
        pager.setScrollDurationFactor(1.0);
        pager.setCurrentItem(1, true);
        int normal = pager.fixedScroller.getDuration();
        pager.setCurrentItem(0, false);

        pager.setScrollDurationFactor(4.0);
        pager.setCurrentItem(1, true);
        assertTrue(normal > 0);
        assertEquals(4 * normal, pager.fixedScroller.getDuration());
    }

    /** Each id the transformer popup saves (0 Default ... 6 ZoomOut) gives the effect of its label. */
    @Test
    public void presetTransformersFollowThePopupIds() {
        CustomViewPager pager = newPager(1);
        View page = new View(RuntimeEnvironment.getApplication());
        page.layout(0, 0, 100, 100);
        Class<?>[] byId = {DefaultPageTransformer.class, AccordionPageTransformer.class, DepthPageTransformer.class,
                RotatePageTransformer.class, FlipPageTransformer.class, CubePageTransformer.class, ZoomPageTransformer.class};

        for (int id = 6; id >= 0; id--) {
            pager.setPresetTransformer(id);
            assertEquals(byId[id], pager.pageTransformer.getClass());
            pager.pageTransformer.transformPage(page, 0.25f);
            switch (id) {
                case 6: // ZoomOut: shrinks and fades
                    assertEquals(0.85f, page.getScaleX(), 1e-4f);
                    assertEquals(0.5f, page.getAlpha(), 1e-4f);
                    break;
                case 5: // Tablet: turns about the shared (left) edge
                    assertEquals(0f, page.getPivotX(), 0f);
                    assertEquals(22.5f, page.getRotationY(), 1e-4f);
                    break;
                case 4: // FlipPage: held in place, flips about the horizontal axis
                    assertEquals(-25f, page.getTranslationX(), 1e-4f);
                    assertEquals(45f, page.getRotationX(), 1e-4f);
                    break;
                case 3: // FlipHorizontal: held in place, turns about the vertical axis
                    assertEquals(-25f, page.getTranslationX(), 1e-4f);
                    assertEquals(45f, page.getRotationY(), 1e-4f);
                    assertEquals(0f, page.getRotationX(), 0f);
                    break;
                case 2: // DepthPage: the next page rises from behind
                    assertEquals(0.75f, page.getAlpha(), 1e-4f);
                    assertEquals(0.9375f, page.getScaleY(), 1e-4f);
                    break;
                case 1: // Accordion: folds towards the shared edge
                    assertEquals(0.75f, page.getScaleX(), 1e-4f);
                    assertEquals(1f, page.getScaleY(), 0f);
                    assertEquals(1f, page.getAlpha(), 0f);
                    break;
                default: // Default: a plain slide, nothing left from the others
                    assertEquals(1f, page.getScaleX(), 0f);
                    assertEquals(0f, page.getTranslationX(), 0f);
                    assertEquals(0f, page.getRotationY(), 0f);
                    assertEquals(50f, page.getPivotX(), 0f);
            }
        }
    }
}
