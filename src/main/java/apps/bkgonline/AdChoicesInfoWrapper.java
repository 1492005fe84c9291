package apps.bkgonline;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.ads.formats.NativeAd;

import java.util.ArrayList;
import java.util.List;

public final class AdChoicesInfoWrapper extends NativeAd.AdChoicesInfo {
    public final List images = new ArrayList();
    public final NativeAdDelegate nativeAd;
    public String text;

    public AdChoicesInfoWrapper(NativeAdDelegate nativeAdSource) {
        this.nativeAd = nativeAdSource;
        try {
            this.text = nativeAdSource.getText();
        } catch (RemoteException e) {
            AdLog.logThrowable("", e);
            this.text = "";
        }
        try {
            for (Object result : nativeAdSource.getImages()) {
                NativeAdImageDelegate adImage = null;
                if (result instanceof IBinder) {
                    IBinder ibinderResult = (IBinder) result;
                    if (ibinderResult != null) {
                        IInterface iInterface = ibinderResult.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.INativeAdImage");
                        adImage = iInterface instanceof NativeAdImageDelegate ? (NativeAdImageDelegate) iInterface : new NativeAdImageProxy(ibinderResult);
                    }
                }
                if (adImage != null) {
                    this.images.add(new NativeAdImageWrapper(adImage));
                }
            }
        } catch (RemoteException e2) {
            AdLog.logThrowable("", e2);
        }
    }

    @Override
    public final List<NativeAd.Image> getImages() {
        return this.images;
    }

    @Override
    public final CharSequence getText() {
        return this.text;
    }
}
