package td368.apps.bkgonline.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

import apps.bkgonline.DurationScroller;
import apps.bkgonline.DepthPageTransformer;
import apps.bkgonline.DefaultPageTransformer;
import apps.bkgonline.ZoomPageTransformer;
import apps.bkgonline.RotatePageTransformer;
import apps.bkgonline.CubePageTransformer;
import apps.bkgonline.PageTransformer;
import apps.bkgonline.FlipPageTransformer;
import apps.bkgonline.AccordionPageTransformer;

/**
 * ViewPager with preset page transformers and a reflected scroller whose duration can be scaled.
 */
public class CustomViewPager extends ViewPager {
    public PageTransformer pageTransformer;
    public int presetIndex = 0;
    public DurationScroller fixedScroller = null;

    public CustomViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
//Hàm khởi tạo hiệu ứng chuyển động
        setPresetTransformer(0);
        initScroller();
    }

    public final void initScroller()
    {
        try
        {
            // Thay scroller private của ViewPager bằng scroller có thể chỉnh thời gian cuộn
            final Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            // Both fields are looked up by these exact names. If either is absent, the exception
            // is only printed and fixedScroller stays null. "sInterpolator" is read with get(null), so it must
            // be static.
            final Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            fixedScroller = new DurationScroller(getContext(), (Interpolator) interpolator.get(null));
            scroller.set(this, fixedScroller);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void applyPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        this.pageTransformer = transformer;
        this.setPageTransformer(reverseDrawingOrder, transformer);
    }
    @SuppressLint("NewApi")
    @Override
    public boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // A TouchImageView that can still pan opposite to dx keeps the drag, so the page does not
        // turn. checkV is not consulted for it.
        if (v instanceof TouchImageView) {
            return ((TouchImageView) v).canScrollHorizontally(-dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }

    // Chọn 1 trong 7 hiệu ứng chuyển động; index khác sẽ xoá hiệu ứng
    // The index is the id the photo pagers' transformer popup saves in pref_transform_id.
    public void setPresetTransformer(int index)
    {
        PageTransformer pt = null;

        switch(index)
        {
            case 0:
                pt = new DefaultPageTransformer();
                break;

            case 1:
                pt = new AccordionPageTransformer();
                break;

            case 2:
                pt = new DepthPageTransformer();
                break;

            case 3:
                pt = new RotatePageTransformer();
                break;

            case 4:
                pt = new FlipPageTransformer();
                break;

            case 5:
                pt = new CubePageTransformer();
                break;

            case 6:
                pt = new ZoomPageTransformer();
                break;

        }
        // Every preset is drawn in reverse order.
        applyPageTransformer(true, pt);
    }

    public void setScrollDurationFactor(double scrollFactor)
    {
        // Requires initScroller to have succeeded; otherwise fixedScroller is null.
        fixedScroller.setFactor(scrollFactor);
    }
}
