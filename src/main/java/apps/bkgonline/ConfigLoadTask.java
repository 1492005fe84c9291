package apps.bkgonline;

import android.content.Context;

public final class ConfigLoadTask implements Runnable {
    public final ValueStore store;
    public final Context context;

    @Override
    public final void run() {
        Context context = this.context;
        // Loads with key "GLAS" and a null third argument, then stores the result as returned.
        store.put(ConfigLoader.load(context, "GLAS", (String) null));
    }

    public ConfigLoadTask(Context context, ValueStore store) {
        this.context = context;
        this.store = store;
    }
}
