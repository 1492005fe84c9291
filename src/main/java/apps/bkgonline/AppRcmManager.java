package apps.bkgonline;

import android.content.Context;
import android.os.Handler;

import org.json.JSONArray;

import java.util.ArrayList;

/** Reads the recommended-app list of the config (a JSON array of AppRecommendation entries). */
public class AppRcmManager {
    public volatile boolean released = false;

    /**
     * Parses the list off the main thread and answers on it. An unreadable list answers null; an
     * entry that is not an object or has no package name is skipped. After release() no answer
     * is given.
     */
    public void load(Context context, final String json, final ResultCallback<ArrayList<AppRecommendation>> callback) {
        final Handler mainHandler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<AppRecommendation> apps = null;
                try {
                    JSONArray array = new JSONArray(json);
                    apps = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            AppRecommendation app = new AppRecommendation(array.getJSONObject(i));
                            if (!app.packageName.isEmpty()) {
                                apps.add(app);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final ArrayList<AppRecommendation> result = apps;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!released) {
                            callback.onResult(result);
                        }
                    }
                });
            }
        }).start();
    }

    public void release() {
        released = true;
    }
}
