// Stand-in for AppCompat's package-private ResourcesWrapper under the name WeakContextResources extends. It sits in
// AppCompat's package only to reach that class, which hands every call on to the wrapped Resources.
package androidx.appcompat.widget;

import android.content.res.Resources;

public class WrappedResources extends ResourcesWrapper {
    public WrappedResources(Resources resources) {
        super(resources);
    }
}
