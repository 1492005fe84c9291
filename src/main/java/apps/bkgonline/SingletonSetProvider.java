package apps.bkgonline;

import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;

public final class SingletonSetProvider implements Provider {
    public final LazyProvider dataProvider;
    public final LazyProvider dispatcher;
    public final LazyProvider jsonProvider;

    public SingletonSetProvider(LazyProvider dataProvider, LazyProvider dispatcher, LazyProvider jsonProvider) {
        this.dataProvider = dataProvider;
        this.dispatcher = dispatcher;
        this.jsonProvider = jsonProvider;
    }

    @Override
    public final Object get() {
        Set emptySet;
        AdEventListener listener;
        listener = (AdEventListener) this.dataProvider.get();
        TaskExecutor executor = AdExecutors.executor;
        NullChecks.checkNotNull(executor);
        JSONObject json = (JSONObject) this.jsonProvider.get();
        if (json == null) {
            emptySet = Collections.emptySet();
        } else {
            emptySet = Collections.singleton(new ListenerExecutorPair(listener, executor));
        }
        NullChecks.checkNotNull(emptySet);
        return emptySet;
    }
}
