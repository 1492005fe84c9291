package apps.bkgonline;

import android.content.Context;

import com.google.android.gms.ads.internal.client.zzq;

import java.util.Objects;

/**
 * Setters reject null at once, and build checks that context, ad unit id and ad size have all been
 * set. Each build passes the current values to a new AdComponentImpl.
 */
public final class AdComponentBuilder implements ComponentBuilder {
    public final AppComponent appComponent;
    public Context context;
    public String adUnitId;
    public zzq adSize;

    @Override
    public final ComponentBuilder setAdSize(zzq adSize) {
        Objects.requireNonNull(adSize);
        this.adSize = adSize;
        return this;
    }

    @Override
    public final ComponentBuilder setContext(Context context) {
        Objects.requireNonNull(context);
        this.context = context;
        return this;
    }

    @Override
    public final ComponentBuilder setAdUnitId(String adUnitId) {
        Objects.requireNonNull(adUnitId);
        this.adUnitId = adUnitId;
        return this;
    }

    @Override
    public final AdComponent build() {
        BuilderChecks.requireSet(context, Context.class);
        BuilderChecks.requireSet(adUnitId, String.class);
        BuilderChecks.requireSet(adSize, zzq.class);
        return new AdComponentImpl(appComponent, context, adUnitId, adSize, null);
    }

    public AdComponentBuilder(AppComponent appComponent, AdComponentBuilderKey marker) {
        this.appComponent = appComponent;
    }


}
