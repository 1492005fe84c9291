package apps.bkgonline;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.ads.zzacf;

public final class AdParcelableCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        return new zzacf[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new zzacf(parcel);
    }
}
