/*
 * Completes a review task from a service result bundle. After the base class handles the bundle,
 * onResult reads the "confirmation_intent" PendingIntent and the "is_review_no_op" flag. It then
 * sets the task result to a ReviewInfo built from both. The constructor also keeps the given
 * request id.
 */
package apps.bkgonline;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.internal.zzi;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class RequestInstallCallback extends RequestCallbackBase {
    public final String requestId;

    public RequestInstallCallback(TaskListener completer, TaskCompletionSource listener, String requestId) {
        super(completer, new zzi("OnRequestInstallCallback"), listener);
        this.requestId = requestId;
    }

    @Override
    public final void onResult(Bundle bundle) throws RemoteException {
        // Base handling runs first, before the task is given its result.
        super.onResult(bundle);
        PendingIntent pendingIntent = (PendingIntent) bundle.get("confirmation_intent");
        boolean isReviewNoOp = bundle.getBoolean("is_review_no_op");
        taskSource.setResult(ReviewInfo.zzc(pendingIntent, isReviewNoOp));
    }
}
