/*
 * Shows the photos of the activity's photo folder in a two-column grid where ad rows span both
 * columns. onViewCreated builds the RecyclerView and restores a scroll position from the
 * arguments. It then either fills the adapter from the activity or asks the activity to load the
 * folder, passing this fragment as the DownloadCallback whose onFinished refills the adapter.
 * setItems sets pendingRefresh from the item count, and onPause, onResume and onDestroyView use
 * that flag for the activity's banner. The static factories write the position and HomeState into
 * the arguments Bundle that onViewCreated and getHomeState read back.
 */
package apps.bkgonline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import td368.apps.bkgonline.views.SquaredImageView;

public class DownloadFragment extends BaseFragment implements DownloadCallback {
    /**
     * Created in onViewCreated and set to null in onDestroyView, so uses outside onViewCreated
     * check it for null first.
     */
    public DownloadAdapter adapter;
    public View emptyView;
    /**
     * True when the last setItems, with banner requests not blocked, left fewer items than
     * getItemsBeforeFirstAd. onPause and onResume touch the banner only while it is set;
     * onDestroyView also hides the banner when it is shown.
     */
    public boolean pendingRefresh = false;
    public RecyclerView recyclerView;

    /**
     * Binds PhotoItem rows as view type 0 (ItemHolder) or, when isAd is set, type 1
     * (NativeAdHolder); getItemViewType, onCreateViewHolder and onBindViewHolder must agree on
     * these two numbers.
     */
    public class DownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Null until the first setItems, which replaces it with a fresh ArrayList, so later adds
         * or removes on the caller's list do not change the adapter.
         */
        public ArrayList<PhotoItem> items;
        /**
         * -1 means no pending row; bindAdItem stores the position of an ad row still waiting for
         * its ad, and cancelPendingScroll rebinds that row once it is on screen.
         */
        public int lastClickedPosition = -1;
        /**
         * adIndex of the most recently bound ad row, compared with the next row's adIndex through
         * isWithinLimit to choose the refresh flag for getAd.
         */
        public int lastPlayedPosition = -1;
        /**
         * Both sizes are read from the activity when the adapter is constructed, so the fragment's
         * activity must already be set. sourceMode goes to ImageLoader.load, and thumbSize sets
         * the ad row height.
         */
        public int sourceMode = DownloadFragment.this.activity.getHalfWidth();
        public int thumbSize = DownloadFragment.this.activity.getHalfWidth();

        public class ItemHolder extends RecyclerView.ViewHolder {
            public SquaredImageView thumbnail;
            public TextView tvDebug;

            public ItemHolder(View view) {
                super(view);
                this.thumbnail = (SquaredImageView) view.findViewById(R.id.image);
                this.tvDebug = (TextView) view.findViewById(R.id.tvDebug);
                this.tvDebug.setVisibility(View.GONE);
            }
        }

        public DownloadAdapter() {
        }

        /**
         * Leaves the holder untouched when the item has no file, so only items with a file get a
         * thumbnail load.
         */
        public final void bindItem(ItemHolder itemHolder, int i) {
            File file = getItem(i).file;
            if (file != null) {
                ImageLoader.load(itemHolder.thumbnail, file, this.sourceMode);
            }
        }

        public PhotoItem getItem(int i) {
            return (PhotoItem) this.items.get(i);
        }

        /**
         * Rebinds the pending ad row only when it lies in the visible window, from the first
         * visible position to that position plus the child count. For example, first visible 4
         * with 6 children covers 4 to 9, so a pending 12 stays pending for a later call. Any
         * failure, such as a layout manager that is not a GridLayoutManager, is printed and
         * ignored.
         */
        public void cancelPendingScroll() {
            try {
                if (this.lastClickedPosition == -1) {
                    return;
                }
                int firstVisible = ((GridLayoutManager) DownloadFragment.this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                int childCount = DownloadFragment.this.recyclerView.getChildCount();
                int position = this.lastClickedPosition;
                if (position >= firstVisible && position < firstVisible + childCount) {
                    notifyItemChanged(position);
                    this.lastClickedPosition = -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Order matters: the list is replaced and observers are notified before getItemCount feeds
         * the banner and empty-view decisions, and the scroll is queued last.
         */
        public void setItems(ArrayList<PhotoItem> list, final int position) {
            try {
                (this.items = new ArrayList<>()).addAll(list);
                // A pending ad position refers to the old list, so it is cleared before the new
                // data is shown.
                this.lastClickedPosition = -1;
                notifyDataSetChanged();
                // When banner requests are blocked, pendingRefresh keeps its previous value.
                if (!DownloadFragment.this.activity.isBannerRequestBlocked()) {
                    // The banner is shown while the list holds fewer items than the threshold.
                    DownloadFragment.this.pendingRefresh = getItemCount() < DownloadFragment.this.activity.getItemsBeforeFirstAd();
                    if (DownloadFragment.this.pendingRefresh) {
                        DownloadFragment.this.activity.reloadBannerIfPending();
                    }
                }
                if (getItemCount() == 0) {
                    DownloadFragment.this.emptyView.setVisibility(View.VISIBLE);
                } else {
                    DownloadFragment.this.emptyView.setVisibility(View.GONE);
                    // Position 0 needs no scroll, and a position past the new list is ignored;
                    // with 10 items, 3 scrolls but 10 does not.
                    if (position > 0 && position < getItemCount()) {
                        // The scroll runs 50 ms later, outside this call, so it catches its own
                        // failures; the outer try no longer covers it.
                        DownloadFragment.this.recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    DownloadFragment.this.recyclerView.scrollToPosition(position);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 50L);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reports 0 before the first setItems, while items is still null.
         */
        @Override
        public int getItemCount() {
            ArrayList<PhotoItem> arrayList = this.items;
            if (arrayList != null) {
                return arrayList.size();
            }
            return 0;
        }

        /**
         * Any failure while looking up the item, such as an index past the list, falls back to the
         * photo type 0.
         */
        @Override
        public int getItemViewType(int i) {
            try {
                if (getItem(i).isAd) {
                    return 1;
                }
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            if (viewHolder.getItemViewType() == 1) {
                bindAdItem((NativeAdHolder) viewHolder, i);
            } else {
                bindItem((ItemHolder) viewHolder, i);
            }
        }

        /**
         * The click handler reads getAdapterPosition at click time rather than capturing a
         * position here, so it stays correct after the holder is rebound to another row.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            if (i == 1) {
                return new NativeAdHolder(LayoutInflater.from(DownloadFragment.this.activity).inflate(R.layout.item_native_ad, viewGroup, false));
            }
            final ItemHolder itemHolder = new ItemHolder(LayoutInflater.from(DownloadFragment.this.activity).inflate(R.layout.item_list_dl, viewGroup, false));
            itemHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        DownloadFragment.this.openAt(itemHolder.getAdapterPosition());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return itemHolder;
        }

        /**
         * Clears the frame and asks the activity for an ad for this row's adIndex, with a refresh
         * flag from isWithinLimit on the previous and current index. It then shows either the ad
         * view or the holderNative placeholder. A row whose ad is missing, gives no view, or is
         * not yet loaded stays in lastClickedPosition so cancelPendingScroll can rebind it.
         */
        public final void bindAdItem(NativeAdHolder nativeAdHolder, int i) {
            try {
                nativeAdHolder.adFrame.removeAllViews();
                int adSlot = getItem(i).adIndex;
                boolean refresh = DownloadFragment.this.activity.isWithinLimit(this.lastPlayedPosition, adSlot);
                // Updated before getAd, so this slot becomes the comparison point for the next ad
                // row even if the request fails.
                this.lastPlayedPosition = adSlot;
                NativeAd2 nativeAd = DownloadFragment.this.activity.getAd(3, adSlot, refresh);
                if (nativeAd != null) {
                    View adView = nativeAd.createView(DownloadFragment.this.activity);
                    if (adView != null) {
                        nativeAdHolder.holderNative.setVisibility(View.GONE);
                        nativeAdHolder.adFrame.addView(adView);
                        if (nativeAd.isLoaded()) {
                            // A loaded ad leaves nothing pending, so the position is replaced with
                            // -1 before being stored.
                            i = -1;
                        }
                        this.lastClickedPosition = i;
                        nativeAd.consume();
                        return;
                    }
                    // The ad exists but produced no view, so the placeholder is shown and this row
                    // stays pending.
                    nativeAdHolder.holderNative.setVisibility(View.VISIBLE);
                    this.lastClickedPosition = i;
                    return;
                }
                nativeAdHolder.holderNative.setVisibility(View.VISIBLE);
                this.lastClickedPosition = i;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Forces each ad row's height to thumbSize, the value the adapter took from getHalfWidth.
         */
        public class NativeAdHolder extends RecyclerView.ViewHolder {
            public FrameLayout adFrame;
            public View holderNative;

            public NativeAdHolder(View view) {
                super(view);
                view.getLayoutParams().height = DownloadAdapter.this.thumbSize;
                this.holderNative = view.findViewById(R.id.holderNative);
                this.adFrame = (FrameLayout) view.findViewById(R.id.frameNativeAd);
            }
        }
    }

    /**
     * A null adapter counts as empty, so the message is shown.
     */
    public final void updateEmptyView() {
        try {
            if (this.adapter == null || this.adapter.getItemCount() <= 0) {
                this.emptyView.setVisibility(View.VISIBLE);
            } else {
                this.emptyView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the banner before the superclass pause, while onResume resumes it after the
     * superclass resume; both act only while pendingRefresh is set.
     */
    @Override
    public void onPause() {
        try {
            if (this.pendingRefresh && activity != null) {
                activity.releaseBannerAd(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (activity != null && this.pendingRefresh) {
                activity.resumeBannerAd(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Views are looked up first, then the grid, adapter and button listeners are set up, and the
     * data is loaded last so setItems can already use recyclerView and emptyView.
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        this.emptyView = view.findViewById(R.id.vMessage);
        // Shows the photo folder path with the emulated-storage prefix replaced, so
        // /storage/emulated/0/Pictures/X becomes Storage/Pictures/X. Any failure is printed so the
        // rest of setup still runs.
        try {
            ((TextView) view.findViewById(R.id.tvFolderPath)).setText(this.activity.getPhotoDir().getAbsolutePath().replace("/storage/emulated/0", "Storage"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        view.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DownloadFragment.this.onBack();
            }
        });
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this.activity, 2);
        // Ad rows take both of the 2 columns; photo rows, positions past the list and a null
        // adapter take one.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                try {
                    if (DownloadFragment.this.adapter != null && i < DownloadFragment.this.adapter.getItemCount() && DownloadFragment.this.adapter.getItem(i).isAd) {
                        return 2;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return 1;
            }
        });
        this.recyclerView.setLayoutManager(gridLayoutManager);
        this.recyclerView.setHasFixedSize(false);
        this.adapter = new DownloadAdapter();
        this.recyclerView.setAdapter(this.adapter);
        // Reloads the folder and logs the screen name plus Refresh only when acquireRequestSlot
        // grants a slot; this reload passes true, while the initial load passes false.
        view.findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    RewardAdActivity rewardAdFragment = DownloadFragment.this.activity;
                    if (rewardAdFragment != null && rewardAdFragment.acquireRequestSlot()) {
                        DownloadFragment.this.activity.loadPhotoFolder(DownloadFragment.this, true);
                        Analytics.logEvent(new AnalyticsEvent("Actions", DownloadFragment.this.getScreenName() + "Refresh"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // A nested saved-state bundle from newInstanceFromState wins over a plain position from
        // newInstanceAt. Either key is removed after reading, so a later view recreation does not
        // scroll again.
        int i = 0;
        if (getArguments() != null) {
            if (getArguments().containsKey("EXTRA_SAVE_INSTANCE_STATE")) {
                Bundle savedState = getArguments().getBundle("EXTRA_SAVE_INSTANCE_STATE");
                if (savedState != null) {
                    i = savedState.getInt("extraCurrentPosition", 0);
                    getArguments().remove("EXTRA_SAVE_INSTANCE_STATE");
                }
            } else if (getArguments().containsKey("extraCurrentPosition")) {
                i = getArguments().getInt("extraCurrentPosition");
                getArguments().remove("extraCurrentPosition");
            }
        }
        // When photos are already loaded, they are shown at the restored position; otherwise the
        // folder is loaded, and onFinished fills the grid at position 0.
        if (this.activity.getPhotoCount() > 0) {
            this.adapter.setItems(this.activity.getPhotoItems(), i);
        } else {
            this.activity.loadPhotoFolder(this, false);
        }
    }

    /**
     * Saves the last visible position, not the first, plus any HomeState, in the shape
     * newInstanceFromState reads. Returns null if reading the layout fails, for example before
     * recyclerView is set.
     */
    public Bundle saveState() {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("extraCurrentPosition", ((GridLayoutManager) this.recyclerView.getLayoutManager()).findLastVisibleItemPosition());
            if (getArguments() != null && getArguments().containsKey("EXTRA_HOME_INSTANCE_STATE")) {
                bundle.putSerializable("EXTRA_HOME_INSTANCE_STATE", getArguments().getSerializable("EXTRA_HOME_INSTANCE_STATE"));
            }
            return bundle;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void cancelPendingScroll() {
        try {
            DownloadAdapter downloadAdapter = this.adapter;
            if (downloadAdapter != null) {
                downloadAdapter.cancelPendingScroll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_dl;
    }

    /**
     * Null when the arguments carry no HomeState or reading it fails.
     */
    public HomeState getHomeState() {
        try {
            if (getArguments() == null || !getArguments().containsKey("EXTRA_HOME_INSTANCE_STATE")) {
                return null;
            }
            return (HomeState) getArguments().getSerializable("EXTRA_HOME_INSTANCE_STATE");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getPageType() {
        return 7;
    }

    @Override
    public String getScreenName() {
        return "Download";
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    /**
     * Passes the tapped adapter position and this fragment's HomeState to showDetailFragment;
     * failures are printed and ignored.
     */
    public void openAt(int i) {
        try {
            this.activity.showDetailFragment(i, getHomeState());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * DownloadCallback completion: refills the grid from the activity at position 0. Exceptions
     * here are swallowed without being printed.
     */
    @Override
    public void onFinished() {
        try {
            if (this.activity.getPhotoCount() <= 0 || this.adapter == null) {
                // A folder left with no photos empties the grid of the photos loaded before.
                if (this.adapter != null) this.adapter.setItems(new ArrayList<>(), 0);
                updateEmptyView();
            } else {
                this.adapter.setItems(this.activity.getPhotoItems(), 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns to the fragment for this HomeState, which may be null.
     */
    @Override
    public void onBack() {
        if (this.activity != null) {
            this.activity.showFragment(getHomeState());
        }
    }

    /**
     * Hides the banner when pendingRefresh is set or the activity reports it shown, then drops the
     * adapter so later callbacks find it null.
     */
    @Override
    public void onDestroyView() {
        try {
            if (this.activity != null && (this.pendingRefresh || this.activity.isBannerShown())) {
                this.activity.hideBannerAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.adapter = null;
        super.onDestroyView();
    }

    /**
     * Stores the start position directly under extraCurrentPosition, which onViewCreated reads
     * when no saved-state bundle is present.
     */
    public static DownloadFragment newInstanceAt(int i, HomeState homeState) {
        DownloadFragment downloadFragment = new DownloadFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extraCurrentPosition", i);
        if (homeState != null) {
            bundle.putSerializable("EXTRA_HOME_INSTANCE_STATE", homeState);
        }
        downloadFragment.setArguments(bundle);
        return downloadFragment;
    }

    /**
     * Moves HomeState out of the given bundle, mutating it, into the top-level arguments and nests
     * the rest under EXTRA_SAVE_INSTANCE_STATE. A null bundle gives a fragment with no arguments,
     * starting at position 0 with no HomeState.
     */
    public static DownloadFragment newInstanceFromState(Bundle bundle) {
        DownloadFragment downloadFragment = new DownloadFragment();
        if (bundle != null) {
            Bundle arguments = new Bundle();
            if (bundle.containsKey("EXTRA_HOME_INSTANCE_STATE")) {
                arguments.putSerializable("EXTRA_HOME_INSTANCE_STATE", bundle.getSerializable("EXTRA_HOME_INSTANCE_STATE"));
                bundle.remove("EXTRA_HOME_INSTANCE_STATE");
            }
            arguments.putBundle("EXTRA_SAVE_INSTANCE_STATE", bundle);
            downloadFragment.setArguments(arguments);
        }
        return downloadFragment;
    }

    /**
     * No position is stored, so onViewCreated starts at 0.
     */
    public static DownloadFragment newInstance(HomeState homeState) {
        DownloadFragment downloadFragment = new DownloadFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("EXTRA_HOME_INSTANCE_STATE", homeState);
        downloadFragment.setArguments(bundle);
        return downloadFragment;
    }
}
