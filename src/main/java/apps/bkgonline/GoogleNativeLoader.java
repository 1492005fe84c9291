/*
 * The loading flag lets one of the three outcomes report: success, failure or timeout. Each
 * outcome first cancels the timeout, and the first one to clear the flag reports; a later one is
 * ignored, and an ad arriving late is destroyed. destroy resets the same state.
 */
package apps.bkgonline;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Loader for Google native ads on the app's native ad unit. An ad the native helper has preloaded
 * ("ad manager" mode) is taken first; otherwise one is requested, and a load longer than maxTime
 * seconds counts as failed. A tap on the ad's view is its click.
 */
public class GoogleNativeLoader extends NativeAd2 {
    public Handler handler = new Handler();
    public NativeAd nativeAd;
    public boolean loading = false;
    public NativeAdLoadListener listener;
    public AdClickListener clickListener;
    /**
     * Runs on the thread whose looper the handler was created on.
     */
    public Runnable timeoutRunnable = () -> onLoadFailed();

    /**
     * Reached from both the timeout and the listener's failure; loading is cleared before
     * onAdFailed, so a load reports failure at most once.
     */
    public final void onLoadFailed() {
        handler.removeCallbacks(timeoutRunnable);
        if (!loading) return;
        loading = false;
        listener.onAdFailed(this);
    }

    @Override
    public void load(NativeAdActivity manager, NativeAdLoadListener listener, AdClickListener clickListener) {
        this.listener = listener;
        this.clickListener = clickListener;
        NativeAd preloaded = manager.getNativeAd();
        // A preloaded ad is reported loaded at once, with no timeout and without setting loading.
        if (preloaded != null) {
            nativeAd = preloaded;
            listener.onAdLoaded(this);
            return;
        }
        loading = true;
        // maxTime of 0 or less means no timeout. For example, maxTime 5 posts the failure after
        // 5000 ms.
        if (maxTime > 0) handler.postDelayed(timeoutRunnable, maxTime * 1000L);
        new AdLoader.Builder(manager, AdConfigManager.getInstance().getNativeAdUnit(manager))
                .forNativeAd(ad -> {
                    handler.removeCallbacks(timeoutRunnable);
                    // The load already timed out and reported failure, so this late ad is not
                    // kept.
                    if (!loading) {
                        ad.destroy();
                        return;
                    }
                    loading = false;
                    nativeAd = ad;
                    listener.onAdLoaded(this);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        onLoadFailed();
                    }
                })
                .build().loadAd(new AdRequest.Builder().build());
    }

    @Override
    public boolean isLoaded() {
        return nativeAd != null;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public View createView(Activity activity) {
        if (nativeAd == null) return null;
        TextView view = new TextView(activity);
        view.setText(nativeAd.getHeadline());
        // A tap reports the config id to the click listener, not anything from the ad itself.
        view.setOnClickListener(v -> clickListener.onAdClicked(getConfigId()));
        return view;
    }

    @Override
    public void destroy() {
        handler.removeCallbacks(timeoutRunnable);
        // With loading cleared, an ad still in flight is destroyed when it arrives, and a failure
        // after this reports nothing.
        loading = false;
        if (nativeAd != null) nativeAd.destroy();
        nativeAd = null;
    }
}
