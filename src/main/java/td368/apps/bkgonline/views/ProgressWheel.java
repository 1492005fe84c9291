/*
 * Each draw strokes the arc from startAngle, then advances that angle 8 degrees and, while
 * visible, posts another frame, so drawing itself drives the turning.
 */
package td368.apps.bkgonline.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** An indeterminate progress spinner: a three-quarter arc that keeps turning while it is shown. */
public class ProgressWheel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private float startAngle = 0f;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF2196F3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by the stroke width keeps the stroke, which straddles the arc's path, within
        // the view.
        float inset = paint.getStrokeWidth();
        arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(arcBounds, startAngle, 270f, false, paint);
        // Wraps within 0 to 360: 356 + 8 gives 4.
        startAngle = (startAngle + 8f) % 360f;
        // Once hidden, no frame is posted and turning stops until something redraws the view.
        if (getVisibility() == VISIBLE) postInvalidateOnAnimation();
    }
}
