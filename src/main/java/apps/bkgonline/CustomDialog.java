package apps.bkgonline;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A dialog showing a layout, without a title. The layout is set at once, so its views can be
 * looked up before show.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int layoutRes, boolean cancelable) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutRes);
        setCancelable(cancelable);
    }
}
