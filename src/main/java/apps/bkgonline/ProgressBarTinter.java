package apps.bkgonline;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

import androidx.appcompat.widget.TintTypedArray;
import androidx.core.graphics.drawable.WrappedDrawable;

/**
 * Replaces the bitmap drawables of a progress bar with tiled shape drawables.
 */
public class ProgressBarTinter {

    public static final int[] ATTRS = new int[]{
            android.R.attr.indeterminateDrawable,
            android.R.attr.progressDrawable
    };
    public final ProgressBar progressBar;
    public Bitmap tileBitmap;

    public ProgressBarTinter(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public final Shape createTileShape() {
        final float[] roundedCorners =
                new float[]{5, 5, 5, 5, 5, 5, 5, 5};

        return new RoundRectShape(roundedCorners, null, null);
    }

    public Bitmap getTileBitmap() {
        return tileBitmap;
    }

    /**
     * Applies given attributes to the progressbar.
     *
     * @param attrs   The {@link AttributeSet} containing the attributes.
     * @param defStyle The default style attribute, if any.
     */
    public void applyAttributes(AttributeSet attrs, int defStyle) {
        TintTypedArray a =
                TintTypedArray.obtainStyledAttributes(progressBar.getContext(), attrs, ATTRS, defStyle, 0);

        Drawable d = a.getDrawable(0);
        if (null != d) {
            progressBar.setIndeterminateDrawable(tileAnimation(d));
        }

        d = a.getDrawable(1);
        if (null != d) {
            progressBar.setProgressDrawable(tileDrawable(d, false));
        }

        a.recycle();
    }

    /**
     * Creates a new drawable to be used for progress bar with bitmap shader as color source.
     *
     * @param d       The drawable to compose.
     * @param clip    Whether or not to clip the shape.
     * @return The tiled drawable.
     */
    public final Drawable tileDrawable(Drawable d, boolean clip) {
        if (d instanceof WrappedDrawable) {
            final WrappedDrawable wrappedDrawable = (WrappedDrawable) d;
            final Drawable wrappedDrawableWrapped = wrappedDrawable.getWrappedDrawable();
            if (null != wrappedDrawableWrapped) {
                wrappedDrawable.setWrappedDrawable(tileDrawable(wrappedDrawableWrapped, clip));
            }
        } else if (d instanceof LayerDrawable) {
            final LayerDrawable ld = (LayerDrawable) d;
            final int n = ld.getNumberOfLayers();
            final Drawable[] drawables = new Drawable[n];

            for (int i = 0; i < n; ++i) {
                final int id = ld.getId(i);
                drawables[i] = tileDrawable(ld.getDrawable(i),
                        id == android.R.id.progress || id == android.R.id.secondaryProgress);
            }

            final LayerDrawable newLd = new LayerDrawable(drawables);
            for (int i = 0; i < n; ++i) {
                newLd.setId(i, ld.getId(i));
            }

            return newLd;

        } else if (d instanceof BitmapDrawable) {
            final BitmapDrawable bitmapDrawable = (BitmapDrawable) d;
            final Bitmap tileBitmap = bitmapDrawable.getBitmap();
            if (null == this.tileBitmap) {
                this.tileBitmap = tileBitmap;
            }

            Drawable shapeDrawable = new ShapeDrawable(createTileShape());
            Shader shader = new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
            ((ShapeDrawable) shapeDrawable).getPaint().setShader(shader);
            ((ShapeDrawable) shapeDrawable).getPaint().setColorFilter(bitmapDrawable.getPaint().getColorFilter());
            return (clip) ? new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL) : shapeDrawable;
        }

        return d;
    }

    /**
     * Creates a new animation to be used for indeterminate progress bar animation with bitmap shader as color source.
     *
     * @param d The animation drawable to compose.
     * @return The tiled animation.
     */
    public final Drawable tileAnimation(Drawable d) {
        if (d instanceof AnimationDrawable) {
            final AnimationDrawable animation = (AnimationDrawable) d;
            final int n = animation.getNumberOfFrames();
            final AnimationDrawable newAnimation = new AnimationDrawable();
            newAnimation.setOneShot(animation.isOneShot());

            for (int i = 0; i < n; ++i) {
                Drawable frame = tileDrawable(animation.getFrame(i), true);
                frame.setLevel(10000);
                newAnimation.addFrame(frame, animation.getDuration(i));
            }

            newAnimation.setLevel(10000);
            d = newAnimation;
        }

        return d;
    }
}
