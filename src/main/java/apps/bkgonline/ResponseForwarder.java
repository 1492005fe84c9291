package apps.bkgonline;

import com.google.android.gms.ads.internal.client.zze;

public final class ResponseForwarder implements ResponseListener {
    public final AdRequestInfo requestInfo;
    public final AdListener listener;
    public final SignalSource signalSource;
    public final AdConfig config;

    public ResponseForwarder(AdRequestInfo requestInfo, AdListener adListener, SignalSource signalSource) {
        this.requestInfo = requestInfo;
        this.listener = adListener;
        this.signalSource = signalSource;
        // Read once at construction; a later reassignment of requestInfo.response is not seen.
        this.config = requestInfo.response.config;
    }

    @Override
    public final void onRequestComplete(zze error) {
        // The error argument is not read, so the report is built the same way whether or not an
        // error is passed.
        listener.report(signalSource.build(this.requestInfo, null, config.params));
    }
}
