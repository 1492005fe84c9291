/*
 * Parcelable creator that rebuilds a ReviewInfo by reading a PendingIntent and then an int flag,
 * in that order, and passing both to ReviewInfo's factory method.
 */
package apps.bkgonline;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.play.core.review.ReviewInfo;

public final class ReviewInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        PendingIntent createIntent = (PendingIntent) parcel.readParcelable(ReviewInfo.class.getClassLoader());
        // Any nonzero int reads as true.
        boolean noOriginatingIntentFlow = parcel.readInt() != 0;

        return ReviewInfo.zzc(createIntent, noOriginatingIntentFlow);
    }

    @Override
    public final Object[] newArray(int length) {
        return new ReviewInfo[length];
    }
}
