package apps.bkgonline;

import com.google.android.gms.ads.internal.client.zzcx;
import com.google.android.gms.ads.internal.client.zze;

import javax.annotation.Nullable;

/**
 * Stub implementation for the ad Events.
 *
 */

public final class AdEventStub extends zzcx {

  public AdEventStub(EventConfig adStubEvent) {
  }

  @Override
  public final void zze(@Nullable zze adError) {
  }
}
