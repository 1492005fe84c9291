package apps.bkgonline;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzdk;

public abstract class MediaContentStub extends StubBase implements VideoControllerInterface {
    public MediaContentStub() {
        super("com.google.android.gms.ads.internal.formats.client.IMediaContent");
    }

    // Dispatches the media content transaction codes to the interface methods.
    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Code 2 falls through to the aspect-ratio reply after this chain.
        if (code != 2) {
            if (code == 3) {
                ObjectWrapper wrapper = ObjectWrapper.Stub.asInterface(data.readStrongBinder());
                // Fails if unread data follows the argument.
                ParcelHelper.enforceNoDataAvail(data);
                setPreviewWrapper(wrapper);
                // The status is written before any result, matching the order in which the reply
                // is read.
                reply.writeNoException();
            } else if (code == 4) {
                ObjectWrapper previewWrapper = getPreviewWrapper();
                reply.writeNoException();
                ParcelHelper.writeStrongInterface(reply, previewWrapper);
            } else if (code == 5) {
                float duration = getDuration();
                reply.writeNoException();
                reply.writeFloat(duration);
            } else if (code == 6) {
                float currentTime = getCurrentTime();
                reply.writeNoException();
                reply.writeFloat(currentTime);
            } else if (code == 7) {
                zzdk videoController = getVideoController();
                reply.writeNoException();
                ParcelHelper.writeStrongInterface(reply, videoController);
            } else if (code == 8) {
                boolean isMuted = isMuted();
                reply.writeNoException();
                ParcelHelper.writeBoolean(reply, isMuted);
            } else if (code != 9) {
                return false;
            } else {
                IBinder binder = data.readStrongBinder();
                MediaContentChangedListener listener;
                // A null binder clears the listener.
                if (binder == null) {
                    listener = null;
                } else {
                    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.IOnMediaContentChangedListener");
                    // A same-process binder yields its local object; otherwise the binder is
                    // wrapped in a new listener.
                    listener = localInterface instanceof MediaContentChangedListener ? (MediaContentChangedListener) localInterface : new MediaContentChangedListener(binder);
                }
                ParcelHelper.enforceNoDataAvail(data);
                setCallback(listener);
                reply.writeNoException();
            }
            return true;
        }
        float aspectRatio = getAspectRatio();
        reply.writeNoException();
        reply.writeFloat(aspectRatio);
        return true;
    }
}
