package apps.bkgonline;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.ads.internal.client.zzdk;

public interface VideoControllerInterface extends IInterface {
    void setCallback(VideoCallback callback) throws RemoteException;

    float getAspectRatio() throws RemoteException;

    float getCurrentTime() throws RemoteException;

    float getDuration() throws RemoteException;

    zzdk getVideoController() throws RemoteException;

    ObjectWrapper getPreviewWrapper() throws RemoteException;

    void setPreviewWrapper(ObjectWrapper wrapper) throws RemoteException;

    boolean isMuted() throws RemoteException;
}
