package apps.bkgonline;

import android.view.View;

public final class NativeViewFactory implements Provider {
    public static NativeView create(BaseModule baseModule, View colorClick, DialogModule dialogModule, RedeemModule redeemModule,
            int resolverModule, boolean pwaLifecycleComponent, boolean serviceClickLoggingSystem, AdService service) {
        return new NativeView(baseModule, colorClick, dialogModule, redeemModule, resolverModule, pwaLifecycleComponent, serviceClickLoggingSystem, service);
    }
}
