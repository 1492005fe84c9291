package apps.bkgonline;

import java.util.ArrayList;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Keeps up to AdConfigManager.getNativeAdCount Google native ads preloaded ("ad manager" mode).
 */
public class NativeAdHelper {
    public final ArrayList<NativeAd> queue = new ArrayList<>();
    public int pending = 0;

    /** Requests the ads missing from the queue, unless a request is still pending. */
    public void load(BannerAdActivity activity, String unitId) {
        if (pending > 0) return;
        int count = AdConfigManager.getInstance().getNativeAdCount(activity) - queue.size();
        if (count <= 0) return;
        pending = count;
        new AdLoader.Builder(activity, unitId)
                .forNativeAd(ad -> {
                    pending--;
                    queue.add(ad);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        pending--;
                    }
                })
                .build().loadAds(new AdRequest.Builder().build(), count);
    }

    /** Takes the oldest preloaded ad, or null when there is none, and asks for a replacement. */
    public NativeAd loadNativeAd(BannerAdActivity activity, String unitId) {
        NativeAd ad = queue.isEmpty() ? null : queue.remove(0);
        load(activity, unitId);
        return ad;
    }

    public void flush() {
        for (NativeAd ad : queue) ad.destroy();
        queue.clear();
    }
}
