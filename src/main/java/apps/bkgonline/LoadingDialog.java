/*
 * Wraps one ProgressDialog per activity, created on the first show and reused after; each show
 * replaces its message, cancelability and dismiss listener.
 */
package apps.bkgonline;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * A spinner with a message, reused across shows.
 */
public class LoadingDialog {
    private final Activity activity;
    private ProgressDialog dialog;

    public LoadingDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(String message, boolean cancelable, DialogInterface.OnDismissListener listener) {
        // Nothing happens once the activity is finishing.
        if (activity.isFinishing()) return;
        if (dialog == null) dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setOnDismissListener(listener);
        // A second show while the dialog is visible only updates the settings applied above.
        if (!dialog.isShowing()) dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (isShowing()) dialog.dismiss();
    }
}
