/*
 * Loads a 320x50 Unity Ads banner into a BannerView and reports the outcome to the listener;
 * getView hands out the view only after the load callback has set loaded, and destroy tears the
 * view down and resets both fields so the loader can load again.
 */
package apps.bkgonline;

import android.view.View;

import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

/**
 * Loader for Unity Ads banners: placement "Banner_Android", 320x50.
 */
public class UnityBannerLoader extends AdWrapper {
    public BannerView bannerView;
    public boolean loaded = false;

    public UnityBannerLoader(String adUnitId) {
        super(adUnitId);
    }

    @Override
    public void load(BannerAdActivity activity, BannerLoadListener listener, AdClickListener clickListener) {
        // Without a supported, initialized SDK the failure is reported at once and no view is
        // created.
        if (!UnityAds.isSupported() || !UnityAds.isInitialized()) {
            listener.onAdFailedToLoad(this);
            return;
        }
        bannerView = new BannerView(activity, "Banner_Android", new UnityBannerSize(320, 50));
        bannerView.setListener(new BannerView.IListener() {
            @Override
            public void onBannerLoaded(BannerView view) {
                loaded = true;
                listener.onAdLoaded(UnityBannerLoader.this);
            }

            @Override
            public void onBannerClick(BannerView view) {
                clickListener.onAdClicked(getAdUnitId());
            }

            @Override
            public void onBannerFailedToLoad(BannerView view, BannerErrorInfo errorInfo) {
                listener.onAdFailedToLoad(UnityBannerLoader.this);
            }
        });
        bannerView.load();
    }

    @Override
    public View getView() {
        // Stays null until onBannerLoaded has fired, so callers never get a view whose load has
        // not finished.
        return loaded ? bannerView : null;
    }

    @Override
    public void destroy() {
        if (bannerView != null) bannerView.destroy();
        bannerView = null;
        loaded = false;
    }
}
