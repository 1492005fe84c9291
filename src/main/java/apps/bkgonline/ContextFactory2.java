package apps.bkgonline;

import android.content.Context;

/** Creates a {@link ContextualProvider} from the supplied context. */
public final class ContextFactory2 implements Provider {

    public final LazyProvider provider;

    public ContextFactory2(LazyProvider provider) {
        this.provider = provider;
    }

    @Override
    public final Object get() {
        // provider must be a ContextSupplier. Each get() returns a new ContextualProvider.
        ContextSupplier supplier = (ContextSupplier) provider;
        Context context = supplier.getContext();
        return new ContextualProvider(context);
    }
}
