package apps.bkgonline;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.ads.zzady;

public final class AdParcelCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel in) {
    return new zzady(in);
  }

  @Override
  public final Object[] newArray(int size) {
    return new zzady[size];
  }
}
