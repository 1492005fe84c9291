package apps.bkgonline;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.ads.zzaco;

/**
 * Creates zzaco from a parcel. Arrays come back sized but filled with null.
 */
public final class AcoParcelableCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        return new zzaco(in);
    }

    @Override
    public final Object[] newArray(int size) {
        return new zzaco[size];
    }
}
