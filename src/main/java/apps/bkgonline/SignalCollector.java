package apps.bkgonline;

import com.google.android.gms.ads.internal.client.zzay;
import com.google.android.gms.internal.ads.zzcbc;

import java.util.Map;

/**
 * Runs signal generation
 */
public final class SignalCollector implements SignalCollectorBase {

    /**
     * Mapping of collector name to collectors
     */
    public final Map collectorsByName;
    public final Executor2 executor;
    public final SignalsProvider signalsProvider;

    public SignalCollector(Map collectorsByName,
                    Executor2 executor,
                    SignalsProvider signalsProvider) {
        this.collectorsByName = collectorsByName;
        this.executor = executor;
        this.signalsProvider = signalsProvider;
    }

    @Override
    public final AsyncResult collectSignals(final zzcbc request) {
        this.signalsProvider.prepare(request);
        // The chain starts failed so the first matching provider runs. Each later provider runs
        // only if everything before it failed with CodedException, so flag order sets priority.
        AsyncResult future = FutureUtils.immediateFailed(new CodedException(3));
        // Names come from a comma-separated flag and are trimmed. Unknown names are skipped, and
        // if none match the result stays failed with CodedException(3).
        for (String str : ((String) zzay.zzc().get(AdFlags.signalProviderNames)).split(",")) {
            final SignalProvider signalProvider = (SignalProvider) this.collectorsByName.get(str.trim());
            if (signalProvider != null) {
                future = FutureUtils.catchingAsync(future, CodedException.class,
                        new ProviderFallback(signalProvider, request), this.executor);
            }
        }
        FutureUtils.addCallback(future, new SignalCollectionCallback(this), AdExecutors.DEFAULT);
        return future;
    }
}
