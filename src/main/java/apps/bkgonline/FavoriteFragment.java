/*
 * Shows a two-column grid of images, where banner items span both columns and render as native
 * ads. onViewCreated reads the position and saved state from the arguments bundle. It then either
 * takes the images mainActivity already holds or asks mainActivity to load them, and results come
 * back through the PhotoLoaderCallback methods. Scrolling to the end pages in more items, and the
 * remove button clears a favorite and shifts the later ad slots back into place. The isLoading
 * flag is shared by paging, loader callbacks and item clicks.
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

import java.util.ArrayList;

import td368.apps.bkgonline.views.SquaredImageView;

public class FavoriteFragment extends BaseFragment implements PhotoLoaderCallback {

    public RecyclerView recyclerView;
    public View emptyView;
    public FavoriteAdapter adapter;
    public View progressView;
    /**
     * True while a load is in flight; clicks on images and further paging are ignored until
     * onListLoaded or onPageLoaded clears it.
     */
    public boolean isLoading;
    /**
     * Only requests the next page once scrolling stops, so a fling does not trigger repeated
     * loads.
     */
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // state 0: the list stopped scrolling
            if (!isLoading && newState == 0) {
                try {
                    // Paging here runs only when mainActivity.hasMoreRcm is false.
                    if (!mainActivity.hasMoreRcm) {
                        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                        // First visible position plus the number of attached children gives one
                        // past the last visible row; e.g. first 18 with 4 children gives 22, and
                        // with 22 items the end is reached.
                        int lastVisibleItem = layoutManager.findFirstVisibleItemPosition() + recyclerView.getChildCount();
                        int totalItemCount = adapter.getItemCount();
                        // The greater-than-zero test keeps an empty grid from asking for a page.
                        if (lastVisibleItem > 0 && lastVisibleItem >= totalItemCount) {
                            loadMoreIfNeeded();
                        }
                    }
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }
        }
    };

    /**
     * Set by setItems when the list holds fewer items than mainActivity.getItemsBeforeFirstAd();
     * it decides whether pause, resume and destroy drive the banner ad.
     */
    public boolean isRefreshPending = false;

    /**
     * The position is always stored, but the home state only when non-null, so getHomeState later
     * returns null for a missing one.
     */
    public static FavoriteFragment newInstance(int currentPosition, HomeState homeState) {
        FavoriteFragment fragment = new FavoriteFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extraCurrentPosition", currentPosition);
        if (homeState != null) {
            bundle.putSerializable("EXTRA_HOME_INSTANCE_STATE", homeState);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * With a null saved bundle no arguments are set, and onViewCreated then starts at position 0
     * with the default photo count.
     */
    public static FavoriteFragment newInstanceFromState(Bundle savedInstanceState) {
        FavoriteFragment fragment = new FavoriteFragment();
        if (savedInstanceState != null) {
            Bundle bundle = new Bundle();
            if (savedInstanceState.containsKey("EXTRA_HOME_INSTANCE_STATE")) {
                bundle.putSerializable("EXTRA_HOME_INSTANCE_STATE", savedInstanceState.getSerializable("EXTRA_HOME_INSTANCE_STATE"));
                // Removes the home state from the caller's bundle itself, so the nested copy below
                // holds only the remaining saved values.
                savedInstanceState.remove("EXTRA_HOME_INSTANCE_STATE");
            }
            // onViewCreated checks this key before extraCurrentPosition, so restored state wins
            // over a fresh position.
            bundle.putBundle("EXTRA_SAVE_INSTANCE_STATE", savedInstanceState);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    /**
     * Stores the home state even when it is null; getHomeState then returns null.
     */
    public static FavoriteFragment newInstanceWithHome(HomeState homeState) {
        FavoriteFragment fragment = new FavoriteFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("EXTRA_HOME_INSTANCE_STATE", homeState);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        try {
            // The banner is hidden if this screen was driving it or it is still showing, so it
            // does not remain over the next fragment.
            if (mainActivity != null && (isRefreshPending || mainActivity.isBannerShown())) {
                mainActivity.hideBannerAd();
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        // Loader callbacks that arrive after the view is gone see a null adapter and fall to
        // updateEmptyState instead of touching the old grid.
        adapter = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        try {
            // Banner release and resume follow isRefreshPending, so they pair only while this
            // screen owns the banner.
            if (isRefreshPending && mainActivity != null) {
                mainActivity.releaseBannerAd(true);
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public int getPageType() {
        return 4;
    }

    @Override
    public void onBack() {
        if (mainActivity != null) {
            mainActivity.showFragment(getHomeState());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (isRefreshPending && mainActivity != null) {
                mainActivity.resumeBannerAd(true);
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_fav;
    }

    @Override
    public String getScreenName() {
        return "Favorite";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recycler);
        emptyView = view.findViewById(R.id.vMessage);
        progressView = view.findViewById(R.id.progress);

        View btnBack = view.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });

        int currentPosition = 0;
        int minPhotoCount = 0;
        // Each key is removed after it is read, so a later onViewCreated on the same fragment does
        // not jump back to the old position.
        if (getArguments() != null) {
            if (getArguments().containsKey("EXTRA_SAVE_INSTANCE_STATE")) {
                Bundle bundle = getArguments().getBundle("EXTRA_SAVE_INSTANCE_STATE");
                if (bundle != null) {
                    // getInt yields 0 when extraNumPhoto is absent, as with bundles from
                    // saveState, and the photo count then stays at 100.
                    minPhotoCount = bundle.getInt("extraNumPhoto");
                    currentPosition = bundle.getInt("extraCurrentPosition", 0);
                    getArguments().remove("EXTRA_SAVE_INSTANCE_STATE");
                }
            } else if (getArguments().containsKey("extraCurrentPosition")) {
                currentPosition = getArguments().getInt("extraCurrentPosition");
                // Asks for enough photos to reach the position plus a margin; e.g. position 250
                // gives 350 requested instead of 100.
                minPhotoCount = currentPosition + 100;
                getArguments().remove("extraCurrentPosition");
            }
          }

        GridLayoutManager gridLayoutManager = new GridLayoutManager(mainActivity, 2);
        // Banner rows take both of the 2 spans and other rows take one; a null adapter, an
        // out-of-range position or any error falls back to 1.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            try {
                                return (adapter != null && position < adapter.getItemCount() && adapter.getItem(position).isBanner) ? 2 : 1;
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            return 1;
                        }
                    });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(false);
        recyclerView.addOnScrollListener(scrollListener);

        adapter = new FavoriteAdapter();
        recyclerView.setAdapter(adapter);
        // Images already held by mainActivity are shown at once with currentPosition as the scroll
        // target; otherwise the spinner shows until onListLoaded.
        if (mainActivity.getImageCount() > 0) {
            adapter.setItems(mainActivity.getRecommendImages(), currentPosition);
        } else {
            showProgress();
            int photoCount = 100;
            if (minPhotoCount > photoCount) {
                photoCount = minPhotoCount;
            }
            mainActivity.loadRecommendPhotos(this, photoCount, currentPosition, false);
        }
    }

    @Override
    public void onListLoaded(ArrayList<ImageItem> items, int bestIndex, int currentPosition) {
        try  {
            // A null or empty result leaves the current items and only updates the empty message.
            if (items != null && !items.isEmpty() && adapter != null) {
                adapter.setItems(items, bestIndex);
            } else {
                updateEmptyState();
            }
        } catch (Exception ignore) {}
        // Runs even when setting the items throws, so the spinner and the loading flag are always
        // reset.
        hideProgress();
        isLoading = false;
    }

    @Override
    public void onNewPhotosLoaded(boolean fullRefresh, ArrayList<ImageItem> items) {
    }

    @Override
    public void onMorePhotosLoaded(ArrayList<ImageItem> items) {
    }

    @Override
    public void onPageLoaded(ArrayList<ImageItem> items) {
        try {
            // Appends a page without hiding the spinner, which onListLoaded handles.
            if (items != null && !items.isEmpty() && adapter != null) {
                adapter.addItems(items);
            } else {
                updateEmptyState();
            }
        } catch (Exception ignore) {}
        isLoading = false;
    }

    /**
     * Sets the flag that scroll paging, loadMoreIfNeeded and image clicks check.
     */
    @Override
    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public final void updateEmptyState() {
        try {
            // With no adapter, as after onDestroyView, the empty message is shown.
            if (adapter == null || adapter.getItemCount() <= 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the bundle that newInstanceFromState later nests under EXTRA_SAVE_INSTANCE_STATE, or
     * null if the grid is not laid out, for example before the view exists.
     */
    public Bundle saveState() {
        try {
            Bundle bundle = new Bundle();
            // The last visible position is kept, so restoring scrolls to the bottom row that was
            // showing rather than the top one.
            bundle.putInt("extraCurrentPosition", ((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition());
            if (getArguments() != null && getArguments().containsKey("EXTRA_HOME_INSTANCE_STATE")) {
                bundle.putSerializable("EXTRA_HOME_INSTANCE_STATE", getArguments().getSerializable("EXTRA_HOME_INSTANCE_STATE"));
            }
            return bundle;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null when the key is absent or the stored value is not a HomeState.
     */
    public HomeState getHomeState() {
        try {
            if (getArguments() != null && getArguments().containsKey("EXTRA_HOME_INSTANCE_STATE")) {
                return (HomeState) getArguments().getSerializable("EXTRA_HOME_INSTANCE_STATE");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final void hideProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Does not set isLoading itself; the flag is raised through setLoading and cleared by the load
     * callbacks.
     */
    public final synchronized void loadMoreIfNeeded() {
        try {
            if (isLoading) {
                return;
            }
            if (!mainActivity.isNetworkAvailable()) {
                return;
            }
            // Results arrive through the PhotoLoaderCallback methods of this fragment.
            mainActivity.loadRecommendList(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Nothing opens while offline; the home state is passed on so the video screen can lead back
     * here.
     */
    public void onItemClick(int position) {
        try {
            if (mainActivity == null || !mainActivity.isNetworkAvailable()) {
                return;
            }
            mainActivity.showVideoFragment(position, getHomeState());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebinds an ad slot whose ad was not ready when first bound, but only if that slot is on
     * screen.
     */
    public void refresh() {
        try {
            if (adapter != null) {
                adapter.scrollToPendingPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    public class FavoriteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Adapter position of an ad slot that showed its placeholder or an unloaded ad; -1 means
         * none is pending.
         */
        public int pendingScrollPosition = -1;
        public ArrayList<ImageItem> items;
        /**
         * bannerIndex of the ad bound last, passed to mainActivity.isWithinLimit to decide whether
         * the next ad may refresh.
         */
        public int lastAdPosition = -1;
        /**
         * Both sizes are read once from mainActivity, so the adapter must be built while
         * mainActivity is set, as in onViewCreated.
         */
        public int imageSize = mainActivity.getHalfWidth();
        public int screenWidth = mainActivity.getScreenWidth();

        public class FavoriteHolder extends RecyclerView.ViewHolder {
            public SquaredImageView imageView;
            public View removeButton;
            public TextView debugText;

            public FavoriteHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image);
                removeButton = itemView.findViewById(R.id.btnRemoveFav);
                debugText = itemView.findViewById(R.id.tvDebug);
                // The debug label is always hidden.
                debugText.setVisibility(View.GONE);
            }
        }

        public class NativeAdHolder extends RecyclerView.ViewHolder {
            public View holderView;
            public FrameLayout adFrame;

            public NativeAdHolder(View itemView) {
                super(itemView);
                // Ad rows span both columns, so a height of the screen width makes the slot
                // roughly square.
                itemView.getLayoutParams().height = screenWidth;
                holderView = itemView.findViewById(R.id.holderNative);
                adFrame = itemView.findViewById(R.id.frameNativeAd);
            }
        }

        public void setItems(ArrayList<ImageItem> items, final int bestIndex) {
            try {
                // Works on a copy, so removeItem and addItems change the adapter's list and not
                // the caller's.
                this.items = new ArrayList<ImageItem>(items);
                pendingScrollPosition = -1;
                notifyDataSetChanged();

                if (!mainActivity.isBannerRequestBlocked()) {
                    // E.g. 5 items against a first-ad threshold of 6 makes this true, and the
                    // banner is reloaded if one is pending.
                    isRefreshPending = getItemCount() < mainActivity.getItemsBeforeFirstAd();
                    if (isRefreshPending) {
                        mainActivity.reloadBannerIfPending();
                    }
                }
                if (getItemCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    // Index 0 is skipped because the grid already starts there; the 50 ms delay
                    // lets the grid lay out the new items before scrolling.
                    if (bestIndex > 0 && bestIndex < getItemCount()) {
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    recyclerView.scrollToPosition(bestIndex);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 50);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void addItems(ArrayList<ImageItem> items) {
            try {
                if (items == null || items.isEmpty()) {
                    return;
                }
                int startIndex = getItemCount();
                // An empty adapter takes the full setItems path, which also sets the empty message
                // and the banner state.
                if (startIndex == 0) {
                    setItems(items, 0);
                    return;
                }
                this.items.addAll(items);
                // E.g. 40 items plus a page of 20 notifies an insertion of 20 at index 40.
                notifyItemRangeInserted(startIndex, getItemCount() - startIndex);
            } catch (Exception ignore) {ignore.printStackTrace();}
        }

        public ImageItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View view = LayoutInflater.from(mainActivity).inflate(R.layout.item_native_ad, parent, false);
                return new NativeAdHolder(view);
            } else {
                View view = LayoutInflater.from(mainActivity).inflate(R.layout.item_list_fav, parent, false);
                final FavoriteHolder holder = new FavoriteHolder(view);
                // Listeners are set once per holder and read the position at click time, so they
                // stay right after items move or are removed.
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onFavoriteClicked(holder, v);
                    }
                });
                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRemoveClicked(holder, v);
                    }
                });
                return holder;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Any failure to read the item is treated as an image row.
            try {
                if (getItem(position).isBanner) {
                    return 1;
                }
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder.getItemViewType() == 1) {
                bindNativeAd((NativeAdHolder)holder, position);
            } else {
                bindFavorite((FavoriteHolder)holder, position);
            }
        }

        public final void bindNativeAd(NativeAdHolder holder, int listPosition) {
            try {
                // A recycled holder may still contain the previous ad's view.
                holder.adFrame.removeAllViews();
                ImageItem item = getItem(listPosition);
                // The limit check uses the previous bannerIndex before it is overwritten on the
                // next line.
                boolean allowRefresh = mainActivity.isWithinLimit(lastAdPosition, item.bannerIndex);
                lastAdPosition = item.bannerIndex;
                NativeAd2 ad = mainActivity.getAd(3, item.bannerIndex, allowRefresh);
                if (ad != null) {
                    View adView = ad.createView(mainActivity);
                    if (adView != null) {
                        holder.holderView.setVisibility(View.GONE);
                        holder.adFrame.addView(adView);
                        // An ad that is shown but not yet loaded is remembered so refresh can
                        // rebind it; a loaded one clears the pending slot.
                        pendingScrollPosition = ad.isLoaded() ? - 1 : listPosition;
                        ad.consume();
                    } else {
                        // With no ad view the placeholder shows and the slot waits for a later
                        // refresh.
                        holder.holderView.setVisibility(View.VISIBLE);
                        pendingScrollPosition = listPosition;
                    }
                } else {
                    holder.holderView.setVisibility(View.VISIBLE);
                    pendingScrollPosition = listPosition;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public final void bindFavorite(FavoriteHolder holder, int listPosition) {
            ImageItem item = getItem(listPosition);
            // Images load at half the screen width, matching one of the two columns.
            ImageLoader.load(holder.imageView, item.url, imageSize);
        }

        private void onFavoriteClicked(FavoriteHolder holder, View v) {
            // Clicks are ignored while a load is running.
            if (isLoading) {
                return;
            }
            try {
                onItemClick(holder.getAdapterPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void onRemoveClicked(FavoriteHolder holder, View v) {
            try {
                removeItem(holder.getAdapterPosition());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        public final void removeItem(int adapterPosition) {
            try {
                // A holder with no position gives -1, which getItem rejects with an exception that
                // the catch below absorbs.
                ImageItem item = getItem(adapterPosition);
                // Ad rows are never removed through this path.
                if (item.isBanner) {
                    return;
                }
                BkgDatabase.getInstance(mainActivity);
                // remove favorite
                if (BkgDatabase.PhotoTable.clearFavorite(item.id)) {
                    // mainActivity maps the adapter position to its own index before removing its
                    // copy of the image.
                    int position = mainActivity.adjustIndex(adapterPosition);
                    mainActivity.removeImageAt(position);

                    mainActivity.updatePhotoPosition(item.idAlbumRcm, item.id, item.indexPhoto, 0);
                    items.remove(adapterPosition);
                    notifyItemRemoved(adapterPosition);

                    // The ad-slot repair below runs only when native ads are disabled in
                    // mainActivity.
                    if (!mainActivity.isNativeEnabled()) {
                        // All items move to its right place
                        int firstAdPosition = mainActivity.getItemsBeforeFirstAd();
                        int step = mainActivity.getItemsBetweenAds();
                        int adPosition;
                        // Finds where the next ad slot sits after the removal shifted it left by
                        // one.
                        if (adapterPosition < firstAdPosition) {
                            adPosition = firstAdPosition - 1;
                        } else {
                            int offset = adapterPosition - firstAdPosition - 1;
                            // E.g. first ad at 6, 4 items between ads, so ads at 6, 11, 16;
                            // removing 8 gives offset 1 and 8+4-1-1 = 10, where the ad from 11 now
                            // sits.
                            adPosition = adapterPosition + step - 1 - (offset % (step + 1));
                        }
                        int itemCount = items.size();
                        // When adPosition equals the item count, neither the loop nor the
                        // trailing-ad branch changes anything.
                        if (adPosition <= itemCount) {
                            while (adPosition < itemCount) {
                                int lastRequirePosition = adPosition + 1;
                                // An ad left at the very end has no image after it to swap with,
                                // so it is dropped.
                                if (lastRequirePosition >= itemCount) {
                                    items.remove(adPosition);
                                    notifyItemRemoved(adPosition);
                                    break;
                                } else {
                                    ImageItem adItem = items.get(adPosition);
                                    ImageItem lastItem = items.get(lastRequirePosition);
                                    // Swapping the ad with the image after it moves the ad back to
                                    // its old index, e.g. from 10 to 11.
                                    items.set(adPosition, lastItem);
                                    items.set(lastRequirePosition, adItem);
                                    notifyItemMoved(adPosition, lastRequirePosition);
                                    // The next ad also moved left by one, so it is found one step
                                    // past the restored slot, e.g. 11+4 = 15, formerly 16.
                                    adPosition = lastRequirePosition + step;
                                }
                            }
                        } else {
                            // remove last ad
                            int lastPosition = items.size() - 1;
                            // With no shifted ad in range, only a banner at the end of the list
                            // and at or after the removed position is dropped.
                            if (lastPosition >= adapterPosition && items.get(lastPosition).isBanner) {
                                items.remove(lastPosition);
                                notifyItemRemoved(lastPosition);
                            }
                        }
                        // mainActivity receives the adapter's reordered list so both stay in the
                        // same order.
                        mainActivity.setRecommendPhotos(items);
                    }
                    if (getItemCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void scrollToPendingPosition() {
            try {
                if (pendingScrollPosition == -1) {
                    return;
                }
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = recyclerView.getChildCount();
                // E.g. first visible 10 with 6 children covers 10 to 15; a pending slot outside
                // that range waits.
                if (pendingScrollPosition < firstVisibleItem || pendingScrollPosition >= (firstVisibleItem + visibleItemCount)) {
                    return;
                }
                // Rebinding calls bindNativeAd again, which may mark the slot pending once more if
                // the ad is still not ready.
                notifyItemChanged(pendingScrollPosition);
                pendingScrollPosition = -1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
