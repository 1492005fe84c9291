/*
 * Rebuilds a ConnectionResult from a Parcel in the field-tagged safe-parcel layout. The object
 * header gives the end position, and the loop reads fields by id until it reaches it: 1 version, 2
 * error code, 3 PendingIntent, 4 message.
 */
package apps.bkgonline;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.ConnectionResult;

public final class ConnectionResultCreator implements Parcelable.Creator {


    @Override
    public final Object createFromParcel(Parcel parcel) {
        int x = SafeParcelReader.validateObjectHeader(parcel);
        PendingIntent pendingIntent = null;
        int errorCode = 0;
        String errorMessage = null;
        int versionCode = 0;
        // Fields may arrive in any order. Missing ones keep 0 or null.
        while (parcel.dataPosition() < x) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    errorCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    pendingIntent =
                            SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
                    break;
                case 4:
                    errorMessage = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Unknown ids are skipped by their declared size, so fields from newer writers
                    // do not break the read.
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // Fails if the loop stopped anywhere but the end.
        SafeParcelReader.ensureAtEnd(parcel, x);
        return new ConnectionResult(errorCode, pendingIntent, errorMessage);
    }

    @Override
    public final Object[] newArray(int size) {
        // Typed as ConnectionResult so Parcel array reads get the correct element type.
        return new ConnectionResult[size];
    }

}
