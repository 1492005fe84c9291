/*
 * Wraps a View in a raw WeakReference, so get returns Object.
 */
package apps.bkgonline;

import android.view.View;

import java.lang.ref.WeakReference;

public final class ViewWeakReference extends WeakReference {
    public ViewWeakReference(View referent) {
        super(referent);
    }
}
