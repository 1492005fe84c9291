package apps.bkgonline;

import android.os.IBinder;
import android.os.IInterface;

public abstract class InstallAdLoadedListenerStub extends StubBase implements InstallAdLoadedListener {
  protected InstallAdLoadedListenerStub() {
    super(null);
  }

  public static InstallAdLoadedListener toListenerInterface(IBinder binder) {
    if (binder == null) {
      return null;
    }
    IInterface stub = binder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.IOnAppInstallAdLoadedListener");
    return stub instanceof InstallAdLoadedListener ? (InstallAdLoadedListener) stub : new InstallAdLoadedListenerProxy(binder);
  }
}
