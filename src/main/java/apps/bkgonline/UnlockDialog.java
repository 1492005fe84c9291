package apps.bkgonline;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The unlock choice of a locked video: cancel (action 1) or watch a rewarded ad (action 2).
 */
public class UnlockDialog extends AlertDialog {

    public interface ActionListener {
        void onAction(int action);
    }

    public UnlockDialog(Context context) {
        super(context);
        setTitle(R.string.lbl_locked);
    }

    public void show(ActionListener listener) {
        setButton(BUTTON_NEGATIVE, getContext().getString(R.string.btn_cancel), (dialog, which) -> listener.onAction(1));
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.btn_watch_ad), (dialog, which) -> listener.onAction(2));
        show();
    }
}
