package apps.bkgonline;

import android.widget.ListView;

/** A popup that shows a {@link ListView}. */
public interface ListPopup {

  /** Returns whether the popup is showing. */
  boolean isShowing();

  /** Shows the popup. */
  void show();

  /** Hides the popup. */
  void dismiss();

  /** Returns the list view of the popup. */
  ListView getListView();
}
