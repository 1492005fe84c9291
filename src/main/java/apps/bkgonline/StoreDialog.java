package apps.bkgonline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks the user to get the app's new version from the store. A forced dialog has no cancel and
 * cannot be dismissed.
 */
public class StoreDialog extends AlertDialog {

    public interface OnDialogActionListener {
        /** The update button; force is the dialog's own flag. */
        void onConfirm(boolean force);

        void onCancel();
    }

    public StoreDialog(Context context, final boolean force, final OnDialogActionListener listener) {
        super(context);
        setMessage(context.getString(R.string.msg_update_app));
        setCancelable(!force);
        setButton(BUTTON_POSITIVE, context.getString(R.string.btn_update), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onConfirm(force);
            }
        });
        if (!force) {
            setButton(BUTTON_NEGATIVE, context.getString(R.string.btn_cancel), new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listener.onCancel();
                }
            });
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    listener.onCancel();
                }
            });
        }
    }
}
