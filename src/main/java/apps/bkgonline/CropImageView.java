package apps.bkgonline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop screen's view: it shows an image with a frame of a fixed aspect ratio, the largest one
 * that fits, centred; the user drags the frame over the image. cropImage hands out the framed part
 * scaled to the output width.
 */
public class CropImageView extends View {
    public Bitmap bitmap;
    /** The frame in the bitmap's pixels. */
    public final RectF frame = new RectF();
    /** 0 until setAspectRatio: the frame is then the whole image. */
    public int ratioX = 0;
    public int ratioY = 0;
    /** 0 keeps the cropped size. */
    public int outputWidth = 0;
    public float lastX;
    public float lastY;
    public final Paint paint = new Paint();

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Decodes the image (file: or content: Uri) and shows it; reports through the callback. */
    public void loadImage(Uri uri, SaveCallback callback) {
        try {
            Bitmap decoded;
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(in);
            }
            if (decoded == null) {
                throw new IOException("Cannot decode " + uri);
            }
            bitmap = decoded;
            resetFrame();
            callback.onSuccess();
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    public void setAspectRatio(int x, int y) {
        ratioX = x;
        ratioY = y;
        resetFrame();
    }

    public void setOutputWidth(int width) {
        outputWidth = width;
    }

    /**
     * Hands the framed part, scaled to the output width, to the callback; with a saveUri it is
     * also written there as JPEG. The bitmap handed out is never the shown one, so the receiver
     * may recycle it.
     */
    public void cropImage(Uri saveUri, BitmapCallback callback, SaveCallback saveCallback) {
        Bitmap cropped;
        try {
            if (bitmap == null) {
                throw new IllegalStateException("No image loaded");
            }
            Rect r = new Rect();
            frame.round(r);
            cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
            if (outputWidth > 0) {
                cropped = Bitmap.createScaledBitmap(cropped, outputWidth,
                        Math.round(outputWidth * frame.height() / frame.width()), true);
            }
            if (cropped == bitmap) {
                cropped = bitmap.copy(bitmap.getConfig(), false);
            }
        } catch (Throwable e) {
            callback.onError(e);
            return;
        }
        if (saveUri != null) {
            try (OutputStream out = getContext().getContentResolver().openOutputStream(saveUri)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
                if (saveCallback != null) {
                    saveCallback.onSuccess();
                }
            } catch (Throwable e) {
                if (saveCallback != null) {
                    saveCallback.onError(e);
                }
            }
        }
        callback.onBitmap(cropped);
    }

    /** The largest frame of the aspect ratio, centred on the image. */
    public void resetFrame() {
        if (bitmap == null) {
            return;
        }
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        float frameWidth = width;
        float frameHeight = height;
        if (ratioX > 0 && ratioY > 0) {
            frameWidth = Math.min(width, height * ratioX / ratioY);
            frameHeight = frameWidth * ratioY / ratioX;
        }
        frame.set((width - frameWidth) / 2, (height - frameHeight) / 2,
                (width + frameWidth) / 2, (height + frameHeight) / 2);
        invalidate();
    }

    /** View pixels per bitmap pixel; the image is shown whole, centred. */
    public float getScale() {
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = getScale();
        float left = (getWidth() - bitmap.getWidth() * scale) / 2;
        float top = (getHeight() - bitmap.getHeight() * scale) / 2;
        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.restore();

        RectF shown = new RectF(left + frame.left * scale, top + frame.top * scale,
                left + frame.right * scale, top + frame.bottom * scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, getWidth(), shown.top, paint);
        canvas.drawRect(0, shown.bottom, getWidth(), getHeight(), paint);
        canvas.drawRect(0, shown.top, shown.left, shown.bottom, paint);
        canvas.drawRect(shown.right, shown.top, getWidth(), shown.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.WHITE);
        canvas.drawRect(shown, paint);
    }

    /** A drag moves the frame, which stays inside the image. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float scale = getScale();
            float dx = Math.max(-frame.left, Math.min(bitmap.getWidth() - frame.right, (event.getX() - lastX) / scale));
            float dy = Math.max(-frame.top, Math.min(bitmap.getHeight() - frame.bottom, (event.getY() - lastY) / scale));
            frame.offset(dx, dy);
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
