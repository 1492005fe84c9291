/*
 * Wraps Resources and adds each drawable it loads to the DrawableManager cache for the held
 * context. The context is held only weakly.
 */
package apps.bkgonline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.WrappedResources;

import java.lang.ref.WeakReference;

/**
 * A {@code Resources} subclass which uses the given Context weakly. This allows {@code
 * Drawable}s to be cached.
 */
public class WeakContextResources extends WrappedResources {

    public final WeakReference<Context> contextRef;

    public WeakContextResources(final Context context, final Resources resources) {
        super(resources);
        contextRef = new WeakReference<>(context);
    }

    @Override
    public Drawable getDrawable(int id) throws Resources.NotFoundException {
        final Drawable result = super.getDrawable(id);

        final Context context = contextRef.get();
        // Nothing is cached once the context has been collected or no drawable was found.
        if (result != null && context != null) {
            DrawableManager.get().addDrawableToCache(context, id, result);
        }
        return result;
    }
}
