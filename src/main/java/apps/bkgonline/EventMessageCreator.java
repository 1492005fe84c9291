/*
 * A Parcelable.Creator that hands reading to EventMessage.CREATOR and builds typed EventMessage
 * arrays behind the raw Object-typed interface.
 */
package apps.bkgonline;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.exoplayer2.metadata.emsg.EventMessage;

public final class EventMessageCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        return new EventMessage[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return EventMessage.CREATOR.createFromParcel(parcel);
    }
}
