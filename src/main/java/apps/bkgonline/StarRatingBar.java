/*
 * A rating bar that, when its ProgressBarTinter has a tile bitmap, measures its width as one tile
 * per star instead of the default and keeps the measured height.
 */
package apps.bkgonline;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RatingBar;

import androidx.appcompat.widget.ThemeUtils;

public class StarRatingBar extends RatingBar {

	public StarRatingBar(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.ratingBarStyle);
	}
	
	/**
	 * Reads the XML attributes in the constructor and supplies the tile bitmap used for sizing.
	 */
	public final ProgressBarTinter starBitmapProvider;
	
	 public StarRatingBar(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        ThemeUtils.checkAppCompatTheme(this, getContext());
	        starBitmapProvider = new ProgressBarTinter(this);
	        starBitmapProvider.applyAttributes(attrs, defStyle);
	    }

   @Override
   public synchronized void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
       super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);
       Bitmap starBitmap = starBitmapProvider.getTileBitmap();
       if (starBitmap != null){
           int width = starBitmap.getWidth();
           //We redefine the width given the number of stars.
           int newWidth = width*getNumStars();
           // A 24 px tile with 5 stars asks for 120 px; an exact spec overrides this and an
           // at-most spec caps it.
           int newWidthWithSpecs = View.resolveSizeAndState(newWidth, aWidthMeasureSpec, 0);
           int newHeight = getMeasuredHeight();
           setMeasuredDimension(newWidthWithSpecs, newHeight);
       }
   }
}
