/*
 * Tests CustomViewPager in a real activity window with an adapter of plain Views. It checks three
 * things: how the scroll-duration factor scales its scroller's animation time, and how canScroll
 * hands drags to a TouchImageView only once that view is zoomed wider than itself. It also checks
 * that each preset transformer id selects the expected transformer class and gives the expected
 * page properties. Touch input is built by hand as MotionEvents. Timed callbacks run only when the
 * main looper is advanced.
 */
package td368.apps.bkgonline.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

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
        // Each page is a bare View that the adapter adds and removes itself; isViewFromObject
        // matches by identity because the page object is the view.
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
        // An exact 400 by 400 size gives the pages a width, so a page turn has a nonzero distance
        // to scroll.
        pager.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 400, 400);
        return pager;
    }

    @Test
    public void scrollDurationFactorSlowsPageTurns() {
        CustomViewPager pager = newPager(3);
        pager.setScrollDurationFactor(1.0);
        // Animated, so fixedScroller is given a duration for one page width.
        pager.setCurrentItem(1, true);
        int normal = pager.fixedScroller.getDuration();
        // Jumping back without animation puts the pager on page 0, so the second turn covers the
        // same one-page distance.
        pager.setCurrentItem(0, false);

        pager.setScrollDurationFactor(4.0);
        pager.setCurrentItem(1, true);
        // Guards against a zero duration, which would make the 4× check pass trivially.
        assertTrue(normal > 0);
        assertEquals(4 * normal, pager.fixedScroller.getDuration());
    }

    /**
     * Builds a two-finger event centred at (200, 200) with the fingers halfSpan either side on the
     * x axis: halfSpan 50 puts them at x 150 and 250, a span of 100.
     */
    private static MotionEvent twoFingers(int action, long downTime, float halfSpan) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 200 + (i == 0 ? -halfSpan : halfSpan);
            at[i].y = 200;
        }
        // Both pointers keep the gesture's downTime, so the detector sees one ongoing gesture.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, ids, at, 0, 0, 1f, 1f, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void zoomedImageKeepsTheDragAndATapReachesItsListener() {
        CustomViewPager pager = newPager(1);
        TouchImageView image = new TouchImageView(pager.getContext());
        image.setImageBitmap(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        image.layout(0, 0, 400, 400);
        // A 200 by 200 bitmap fits inside the 400 by 400 view, so the image cannot pan either way
        // and the pager is left to take the swipe.
        assertFalse(pager.canScroll(image, true, -10, 200, 200));
        assertFalse(pager.canScroll(image, true, 10, 200, 200));

        // pinch out, then the image is wider than the view on both sides
        long down = SystemClock.uptimeMillis();
        // The first finger goes down at x 150, which is where twoFingers places pointer 0 for
        // halfSpan 50.
        image.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 150, 200, 0));
        // Pointer index 1 is shifted into the action's index bits, marking the second finger as
        // the one going down.
        image.onTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, 50));
        image.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, down, 100));
        // The span grows from 100 to 200 to 360, a zoom well past the view's width.
        image.onTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, down, 180));
        // Zoomed, the image can pan both left and right, so canScroll keeps the drag inside the
        // image rather than turning the page.
        assertTrue(pager.canScroll(image, true, -10, 200, 200));
        assertTrue(pager.canScroll(image, true, 10, 200, 200));

        AtomicBoolean tapped = new AtomicBoolean();
        image.setOnClickImage(v -> tapped.set(true));
        // The tap starts one second after the pinch, so it begins a fresh gesture.
        long tap = SystemClock.uptimeMillis() + 1000;
        image.onTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, 200, 200, 0));
        image.onTouchEvent(MotionEvent.obtain(tap, tap + 50, MotionEvent.ACTION_UP, 200, 200, 0));
        // The click listener is expected only after the looper advances, so any delayed message
        // the tap posted gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(tapped.get());
    }

    /** Each id the transformer popup saves (0 Default ... 6 ZoomOut) gives the effect of its label. */
    @Test
    public void presetTransformersFollowThePopupIds() {
        CustomViewPager pager = newPager(1);
        // A 100-pixel-wide page at position 0.25 makes the expected values easy to trace.
        View page = new View(RuntimeEnvironment.getApplication());
        page.layout(0, 0, 100, 100);
        Class<?>[] byId = {DefaultPageTransformer.class, AccordionPageTransformer.class, DepthPageTransformer.class,
                RotatePageTransformer.class, FlipPageTransformer.class, CubePageTransformer.class, ZoomPageTransformer.class};

        // Running from 6 down to 0 leaves Default last, so it proves Default clears the scale,
        // translation, rotation and pivot the others left on the shared page.
        for (int id = 6; id >= 0; id--) {
            pager.setPresetTransformer(id);
            assertEquals(byId[id], pager.pageTransformer.getClass());
            pager.pageTransformer.transformPage(page, 0.25f);
            switch (id) {
                case 6: // ZoomOut: shrinks and fades
                    // The expected values fit a scale of 0.85 once 1 − 0.25 = 0.75 falls below it,
                    // and an alpha of 0.5 at that lowest scale.
                    assertEquals(0.85f, page.getScaleX(), 1e-4f);
                    assertEquals(0.5f, page.getAlpha(), 1e-4f);
                    break;
                case 5: // Tablet: turns about the shared (left) edge
                    assertEquals(0f, page.getPivotX(), 0f);
                    // 22.5 is 0.25 × 90 degrees.
                    assertEquals(22.5f, page.getRotationY(), 1e-4f);
                    break;
                case 4: // FlipPage: held in place, flips about the horizontal axis
                    // −25 is −0.25 × 100, which cancels the pager's slide so the page stays put,
                    // and 45 is 0.25 × 180 degrees.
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
                    // Alpha is 1 − 0.25 = 0.75, and scale is 0.75 + 0.25 × 0.75 = 0.9375.
                    assertEquals(0.9375f, page.getScaleY(), 1e-4f);
                    break;
                case 1: // Accordion: folds towards the shared edge
                    // Scale X shrinks to 1 − 0.25 = 0.75 while Y and alpha stay at 1.
                    assertEquals(0.75f, page.getScaleX(), 1e-4f);
                    assertEquals(1f, page.getScaleY(), 0f);
                    assertEquals(1f, page.getAlpha(), 0f);
                    break;
                default: // Default: a plain slide, nothing left from the others
                    assertEquals(1f, page.getScaleX(), 0f);
                    assertEquals(0f, page.getTranslationX(), 0f);
                    assertEquals(0f, page.getRotationY(), 0f);
                    // 50 is half of the 100-pixel width, the default pivot.
                    assertEquals(50f, page.getPivotX(), 0f);
            }
        }
    }
}
