package apps.bkgonline;

import com.google.android.gms.ads.internal.zzt;
import com.google.android.gms.internal.ads.zzcgv;

import java.util.UUID;

import org.json.JSONObject;

public final class NativeAdFactory implements Provider {
  public final LazyProvider initializerProvider;
  public final LazyProvider configProvider;
  public final LazyProvider extrasProvider;
  public final LazyProvider formatProvider;

  @Override
  public final Object create() {
    ((Initializer) this.initializerProvider).initialize();
    zzcgv config = ((ConfigProvider) this.configProvider).getConfig();
    JSONObject extras = (JSONObject) this.extrasProvider.get();
    String format = (String) this.formatProvider.get();
    boolean isNative = "native".equals(format);
    zzt.zzp();
    String id = UUID.randomUUID().toString();
    return new NativeAdPayload(id, config, format, extras, false, isNative);
  }

  public NativeAdFactory(LazyProvider initializerProvider, LazyProvider configProvider, LazyProvider extrasProvider, LazyProvider formatProvider) {
    this.initializerProvider = initializerProvider;
    this.configProvider = configProvider;
    this.extrasProvider = extrasProvider;
    this.formatProvider = formatProvider;
  }
}
