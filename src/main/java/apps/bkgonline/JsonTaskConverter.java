package apps.bkgonline;

import android.os.Bundle;

import com.google.android.gms.ads.internal.client.zzaw;

import org.json.JSONException;

public final class JsonTaskConverter implements AsyncTransform {
    public final JsonRequestHandler adapter;

    @Override
    public final ListenableTask convert(Object obj) throws JSONException {
        JsonRequestHandler handler = this.adapter;
        Bundle bundle = (Bundle) obj;
        return handler.handle(zzaw.zzb().j(bundle));
    }

    public JsonTaskConverter(JsonRequestHandler handler) {
        this.adapter = handler;
    }
}
