package apps.bkgonline;

/** The two buttons of BaseFragment.showConfirmDialog. */
public interface ConfirmDialogListener {
    void onConfirm();

    void onCancel();
}
