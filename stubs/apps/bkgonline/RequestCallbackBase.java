// Stand-in for Play review's package-private callback base of the review service (review.zzg). It is the service's
// binder callback: the service's result Bundle arrives in onResult, which logs it. The Play Store service itself is not
// rebuilt.
package apps.bkgonline;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.core.review.internal.zzg;
import com.google.android.play.core.review.internal.zzi;

public abstract class RequestCallbackBase extends zzg {
    public final TaskListener completer;
    public final zzi logger;
    public final TaskCompletionSource taskSource;

    public RequestCallbackBase(TaskListener completer, zzi logger, TaskCompletionSource taskSource) {
        this.completer = completer;
        this.logger = logger;
        this.taskSource = taskSource;
    }

    @Override
    public final void zzb(Bundle bundle) throws RemoteException {
        onResult(bundle);
    }

    public void onResult(Bundle bundle) throws RemoteException {
        logger.zzd("onResult");
    }
}
