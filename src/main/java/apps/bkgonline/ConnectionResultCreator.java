package apps.bkgonline;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;

public final class ConnectionResultCreator implements Parcelable.Creator {


    /**
     * Reads fields by id until the end offset taken from the header. Unknown ids are skipped, and
     * absent fields keep 0 or null.
     */
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int x = ParcelFieldReader.validateHeader(parcel);
        PendingIntent pendingIntent = null;
        int errorCode = 0;
        String errorMessage = null;
        int versionCode = 0;
        while (parcel.dataPosition() < x) {
            int header = ParcelFieldReader.readHeader(parcel);
            switch (ParcelFieldReader.getFieldId(header)) {
                case 1:
                    versionCode = ParcelFieldReader.readInt(parcel, header);
                    break;
                case 2:
                    errorCode = ParcelFieldReader.readInt(parcel, header);
                    break;
                case 3:
                    pendingIntent =
                            ParcelFieldReader.readParcelable(parcel, header, PendingIntent.CREATOR);
                    break;
                case 4:
                    errorMessage = ParcelFieldReader.readString(parcel, header);
                    break;
                default:
                    ParcelFieldReader.skipField(parcel, header);
            }
        }
        // Checks that reading stopped exactly at that offset.
        ParcelFieldReader.ensureAtEnd(parcel, x);
        return new ConnectionResult(versionCode, errorCode, pendingIntent, errorMessage);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ConnectionResult[size];
    }

}
