/*
 * Parcelable creator that rebuilds a Feature from a SafeParcel-encoded parcel. It reads tagged
 * fields until the object's end position, then builds the Feature from a name, an int version and
 * a long version.
 */
package apps.bkgonline;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.Feature;

public final class FeatureCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // validateObjectHeader returns the end offset of this object's data, and the loop reads
        // fields until the parcel position reaches that offset.
        int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
        String name = null;
        int version = 0;
        // Fields missing from the parcel keep these defaults: a null name, version 0 and long
        // version -1.
        long longVersion = -1L;
        while (parcel.dataPosition() < validateObjectHeader) {
            int readHeader = SafeParcelReader.readHeader(parcel);
            int tag = SafeParcelReader.getFieldId(readHeader);
            if (tag == 1) {
                name = SafeParcelReader.createString(parcel, readHeader);
            } else if (tag != 2) {
                if (tag != 3) {
                    // Any tag other than 1, 2 or 3 is skipped, so extra fields are passed over
                    // instead of being read.
                    SafeParcelReader.skipUnknownField(parcel, readHeader);
                } else {
                    longVersion = SafeParcelReader.readLong(parcel, readHeader);
                }
            } else {
                version = SafeParcelReader.readInt(parcel, readHeader);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
        return new Feature(name, version, longVersion);
    }

    @Override
    public final Object[] newArray(int i) {
        return new Feature[i];
    }
}
