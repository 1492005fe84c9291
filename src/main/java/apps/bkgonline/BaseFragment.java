package apps.bkgonline;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import td368.apps.bkgonline.activities.MainActivity;

/**
 * Base of every screen that MainActivity shows in R.id.mainFrameContent and of the home tabs. It
 * inflates the screen's layout, keeps the host under both names the screens use, and tells the
 * host which screen is shown.
 */
public abstract class BaseFragment extends Fragment {
    /** The host while attached, null otherwise. */
    public MainActivity activity;
    public MainActivity mainActivity;

    /**
     * The screen's code, kept as MainActivity.currentFragment: 0 home, 1 album photo pager,
     * 4 favourites, 5 favourite pager, 7 my downloads, 8 saved-photo pager, 9 crop, 18 video
     * detail; the home tabs answer -1.
     */
    public abstract int getPageType();

    public abstract int getLayoutResId();

    /** Name for screen analytics and event labels; null on the home tabs. */
    public abstract String getScreenName();

    /** True on the full-screen detail and crop screens. */
    public abstract boolean isFullScreen();

    /** The back key or the screen's back button; screens that handle neither do nothing. */
    public void onBack() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
        mainActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        mainActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    /** A shown screen (not a tab) becomes the host's current screen. */
    @Override
    public void onResume() {
        super.onResume();
        if (getPageType() >= 0 && activity != null) {
            activity.setActivityTag(getScreenName(), getPageType());
        }
    }

    /** A short message (toast) through the host. */
    public void showMessage(int resId) {
        if (activity != null) {
            activity.showToast(activity.getString(resId));
        }
    }

    public void showMessage(String message) {
        if (activity != null) {
            activity.showToast(message);
        }
    }

    public void showLoading(String message, boolean cancelable) {
        if (activity != null) {
            if (activity.loadingDialog == null) {
                activity.loadingDialog = new LoadingDialog(activity);
            }
            activity.loadingDialog.show(message, cancelable, null);
        }
    }

    public void hideLoading() {
        if (activity != null) {
            activity.dismissLoadingDialog();
        }
    }

    /** A message with an OK button; the listener runs when it closes. */
    public void showMessageDialog(String message, boolean cancelable, DialogInterface.OnDismissListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(listener)
                .show();
    }

    public void showConfirmDialog(String message, String cancelText, String confirmText, final ConfirmDialogListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm();
                    }
                })
                .show();
    }

    /** Runs the task on the host's executor: doInBackground off the main thread, then onPostExecute on it. */
    public <T> void runAsync(BackgroundTask<T> task) {
        activity.getTaskExecutor().execute(task);
    }

    public <A, T> void runInBackground(A arg, ConfigCallback<A, T> callback) {
        activity.getTaskExecutor().executeWithArg(arg, callback);
    }
}
