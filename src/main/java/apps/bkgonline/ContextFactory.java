package apps.bkgonline;

import android.content.Context;

public final class ContextFactory implements Provider {
    public final LazyProvider clock;

    /**
     * Creates a new ContextHolder on every call, wrapping whatever context the provider returns.
     */
    @Override
    public final Object get() {
        Context context = (Context) this.clock.get();
        return new ContextHolder(context);
    }

    public ContextFactory(LazyProvider lazyProvider) {
        this.clock = lazyProvider;
    }
}
