package apps.bkgonline;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.internal.ads.zzcbc;

public final class ImpressionListener implements AdRequestInfoListener {
    public final Context context;
    public final SdkInfo sdkInfo;

    @Override
    public final void onAdEvent(AdRequestInfo adRequestInfo) {
        // Only the response id is checked for emptiness; the request id is applied whatever its
        // value.
        if (!TextUtils.isEmpty(adRequestInfo.response.info.id)) {
            this.sdkInfo.applyRequestId(this.context, adRequestInfo.request.info.id);
            this.sdkInfo.applyResponseId(this.context, adRequestInfo.response.info.id);
        }
    }

    /**
     * Errors are ignored; no ids are applied.
     */
    @Override
    public final void onAdError(zzcbc params) {
    }

    public ImpressionListener(Context context, SdkInfo sdkInfo) {
        this.context = context;
        this.sdkInfo = sdkInfo;
    }
}
