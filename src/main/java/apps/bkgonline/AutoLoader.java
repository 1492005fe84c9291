/*
 * Adds one scroll listener to a RecyclerView and turns each scroll event's vertical delta into a
 * callback. Upward movement reports onScrollUp on every event. Downward movement compares the last
 * visible row with the callback's item count.
 */
package apps.bkgonline;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Watches a list's scrolling: scrolling up reports onScrollUp, scrolling down to the last item
 * reports onLoadMore.
 */
public class AutoLoader {

    public interface Callback {
        void onLoadMore();

        void onScrollUp();

        int getTotalCount();
    }

    private final RecyclerView list;

    public AutoLoader(Context context, View root, RecyclerView list, final Callback callback) {
        this.list = list;
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A zero delta, as in a layout pass, calls neither method.
                if (dy < 0) {
                    callback.onScrollUp();
                } else if (dy > 0) {
                    // The list must use a LinearLayoutManager or a subclass, or this cast fails.
                    int last = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    // With getTotalCount 20, row 19 in view fires onLoadMore, and it fires again
                    // on each further downward event while that row stays visible.
                    if (last >= callback.getTotalCount() - 1) {
                        callback.onLoadMore();
                    }
                }
            }
        });
    }

    /** Stops the list's running scroll. */
    public void stop() {
        list.stopScroll();
    }
}
