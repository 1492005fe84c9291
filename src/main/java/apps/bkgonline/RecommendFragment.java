/*
 * Shows a two-column grid of recommended video thumbnails with full-width ad cells, under a header
 * that expands a list of albums to pick from. The host activity holds the album list, the current
 * album index and the video lists. The fragment passes itself as the callback when it asks for a
 * first list or more pages, and its onListLoaded and onPageLoaded overrides bind the results into
 * the grid adapter. Picking an album and the first onHostReady reset the grid through loadPhotos.
 * Reaching the end of the grid, through the scroll listener or the AutoLoader, calls
 * requestMoreVideos, which the loading flag guards. Scroll position travels under the keys
 * extraCurrentPosition and extraCurrentOffset, written by saveScrollState and read once in
 * onViewCreated.
 */
package apps.bkgonline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import td368.apps.bkgonline.app.MyApplication;
import td368.apps.bkgonline.views.SquaredImageView;

public class RecommendFragment extends BaseFragment implements ListStateProvider, VideoPageCallback {
    public View toggleButton, progressView;
    public ListView albumList;
    public TextView currentAlbumText;
    public Animation topInAnim, listOutAnim, rotate45Anim, rotateResetAnim;
    public RecyclerView photoGrid;
    public AlbumAdapter albumAdapter;
    public VideoAdapter photoAdapter;
    /**
     * Written by loadPhotos when it defers the load, and read by restorePhotos to place the grid
     * once the videos are there.
     */
    public int pendingPosition, pendingOffset;
    public View emptyView;
    /**
     * True while a page request is outstanding. requestMoreVideos sets it, onPageLoaded clears it,
     * and the scroll listener skips its check while it is set.
     */
    public boolean loading;
    /**
     * Created in setupAutoLoader. cancelAutoLoad stops it when the album list expands.
     */
    public AutoLoader autoLoader;

    /**
     * The list is toggled first, so a tap always collapses it. A reload happens only for a
     * different album or an empty grid: tapping album 2 while rcmIndex is 2 and 20 videos are
     * shown returns right after the toggle.
     */
    private void onAlbumSelected(AdapterView adapterView, View v, int position, long id) {
        try {
            toggleAlbumList();
            if (activity.rcmIndex == position
                    && photoAdapter.getItemCount() != 0) {
                return;
            }

            // If the slot is refused, rcmIndex stays as it was, so the tap is dropped and the old
            // album stays selected.
            if (!activity.acquireRequestSlot()) return;
            activity.rcmIndex = position;
            // doLoadMore is true, so an album with no cached videos requests its list at once
            // instead of deferring, and the grid starts at position 0 with offset 0.
            loadPhotos(0, 0, true);

            // Read after rcmIndex changes, so the header shows the new album's title.
            VideoRcmItem item = activity.getCurrentVideoItem();
            currentAlbumText.setText(item.title);
            // Position 0 is logged as DL and the others by id and version; an item with id 7 and
            // latestVersion 3 gives SelectAlbum_7_v3.
            Analytics.logEvent(new AnalyticsEvent("VideoRcmActions",
                    "SelectAlbum_" + (position == 0 ? "DL" : item.id + "_v" + item.latestVersion)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onHeaderClick(View v) {
        toggleAlbumList();
    }

    /**
     * Supplies the album ListView rows; each row shows only the album title in text1.
     */
    public class AlbumAdapter extends BaseAdapter {
        public ArrayList<VideoRcmItem> albums;

        public AlbumAdapter(ArrayList<VideoRcmItem> albums) {
            this.albums = albums;
        }

        public VideoRcmItem getItem(int i) {
            return albums.get(i);
        }

        public void replaceAlbums(ArrayList<VideoRcmItem> newList) {
            // The adapter keeps its own list, so later adds or removes on the passed list do not
            // change the rows until replaceAlbums runs again. The constructor, by contrast, stores
            // the reference it is given.
            albums = new ArrayList<>(newList);
            notifyDataSetChanged();
        }

        public int getCount() {
            // A null list counts as zero rows.
            return albums != null ? albums.size() : 0;
        }

        public long getItemId(int i) {
            // Ids are the position plus one, so the first row has id 1; onAlbumSelected goes by
            // position, not id.
            return i + 1;
        }

        public View getView(int i, View rowView, ViewGroup viewGroup) {
            if (rowView == null) {
                rowView = LayoutInflater.from(activity).inflate(R.layout.item_list_rcm_photo, viewGroup, false);
            }
            TextView title = (TextView) rowView.findViewById(android.R.id.text1);
            VideoRcmItem album = getItem(i);
            title.setText(album.title);
            return rowView;
        }
    }

    /**
     * Holds the grid items. Entities with isBanner set become ad cells and the rest become video
     * cells, and the span lookup in onViewCreated widens the ad cells to two columns.
     */
    public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ArrayList<VideoEntity> items;
        /**
         * lastHighlighted is the position of an ad cell waiting to be rebound, or -1.
         * pendingHighlight is the bannerIndex of the last ad bound, which the next bind compares
         * against.
         */
        public int lastHighlighted = -1, pendingHighlight = -1;
        /**
         * These read the activity when the adapter is constructed. minWidth sizes thumbnail loads
         * and minHeight fixes the height of ad cells.
         */
        public int minWidth = activity.getHalfWidth();
        public int minHeight = activity.getHalfWidth();

        public VideoAdapter() {
            this.items = new ArrayList();
        }

        /**
         * Rebinds the waiting ad cell, but only while it is on screen, so bindNativeAd can try to
         * fill it again.
         */
        public void refreshPendingPosition() {
            try {
                if (lastHighlighted == -1) return;
                int firstVisiblePosition = ((GridLayoutManager) photoGrid.getLayoutManager()).findFirstVisibleItemPosition();
                // Visible range is the first visible position plus the child count; with first 10
                // and 6 children, positions 10 to 15 count as visible.
                int lastVisiblePosition = firstVisiblePosition + photoGrid.getChildCount();
                if (lastHighlighted >= firstVisiblePosition
                        && lastHighlighted < lastVisiblePosition) {
                    // notifyItemChanged schedules the rebind for a later layout pass, so this
                    // reset happens first, and bindNativeAd may set lastHighlighted again if still
                    // no ad is ready.
                    notifyItemChanged(lastHighlighted);
                    lastHighlighted = -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void clearItems() {
            try {
                items = new ArrayList<>();
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Copies the items and places the grid. A position past the end scrolls to the top. A
         * nonzero offset scrolls exactly to that position and offset. Offset 0 with a later
         * position scrolls 50 ms later: position 40 with 60 items posts scrollToPosition(40).
         */
        public void setItems(ArrayList<VideoEntity> items, final int position, final int offset) {
            try {
                this.items = new ArrayList<>();
                this.items.addAll(items);
                // Any old highlighted position refers to the replaced list, so it is dropped.
                lastHighlighted = -1;
                notifyDataSetChanged();
                if (position < getItemCount()) {
                    if (offset != 0) {
                        ((GridLayoutManager)photoGrid.getLayoutManager())
                                .scrollToPositionWithOffset(position, offset);
                    }
                    else {
                        if (position > 0) {
                            photoGrid.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        photoGrid.scrollToPosition(position);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 50);
                        }
                        else {
                            photoGrid.scrollToPosition(0);
                        }
                    }
                }
                else
                    photoGrid.scrollToPosition(0);

                // Hidden on each set; onListLoaded and restorePhotos show it when there are no
                // videos.
                emptyView.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Null or empty pages are ignored. An empty grid goes through setItems, which scrolls to
         * the top and hides the empty view. Otherwise only the new range is announced: 20 items
         * plus 10 new gives notifyItemRangeInserted(20, 10).
         */
        public void appendItems(ArrayList<VideoEntity> newItems) {
            try {
                if (newItems == null || newItems.isEmpty()) return;

                int n0 = getItemCount();
                if (n0 == 0) {
                    setItems(newItems, 0, 0);
                    return;
                }

                items.addAll(newItems);
                notifyItemRangeInserted(n0, getItemCount() - n0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public class VideoHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnail;

            public VideoHolder(View itemView) {
                super(itemView);
                // The cast requires the image view in item_list_video to be a SquaredImageView.
                thumbnail = (SquaredImageView) itemView.findViewById(R.id.image);
            }
        }

        public class NativeAdHolder extends RecyclerView.ViewHolder {
            public FrameLayout adContainer;
            public View holderView;
            public NativeAdHolder(View itemView) {
                super(itemView);
                // inflate with a parent and attachToRoot false gives the view layout params, so
                // this is not null; the ad cell gets the half-width height.
                itemView.getLayoutParams().height = minHeight;
                holderView = itemView.findViewById(R.id.holderNative);
                adContainer = (FrameLayout) itemView.findViewById(R.id.frameNativeAd);
            }
        }

        public VideoEntity getItemAt(int position) {
            return items.get(position);
        }

        public int getItemCount() {
            // A null list counts as zero items.
            return items != null ? items.size() : 0;
        }

        /**
         * Type 1 is an ad and 0 a video. onCreateViewHolder and onBindViewHolder rely on these same two values.
         */
        public int getItemViewType(int position) {
            VideoEntity video = getItemAt(position);
            return video.isBanner ? 1 : 0;
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int itemType) {
            // Type 1 inflates the ad layout; any other type gets a video cell.
            if (itemType == 1) {
                View img = LayoutInflater.from(activity).inflate(R.layout.item_native_ad, viewGroup, false);
                return new NativeAdHolder(img);
            }

            View img = LayoutInflater.from(activity).inflate(R.layout.item_list_video, viewGroup, false);
            final VideoHolder holder = new VideoHolder(img);
            // One listener per holder. The position is read at click time through
            // getAdapterPosition, so it follows recycling. An unbound holder yields -1, and
            // getItemAt then throws into the catch below.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // A refused slot drops the tap.
                        if(!activity.acquireRequestSlot()) return;
                        int position = holder.getAdapterPosition();
                        VideoEntity video = getItemAt(position);
                        // The grid position is stored on the entity before it is handed to the
                        // activity.
                        video.indexData = position;
                        activity.showVideoRcmFragment(video);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            return holder;
        }

        public final void bindNativeAd(NativeAdHolder holder, int position) {
            try {
                // Clears the container so a recycled cell does not keep a previous ad view.
                holder.adContainer.removeAllViews();
                VideoEntity video = getItemAt(position);
                // forceReload comes from comparing the previous bannerIndex with this one. This
                // one is then stored for the next bind.
                boolean forceReload = activity.isWithinLimit(pendingHighlight, video.bannerIndex);
                pendingHighlight = video.bannerIndex;

                NativeAd2 nativeAd = activity.getAd(1, video.bannerIndex, forceReload);
                if (nativeAd != null) {
                    View adView = nativeAd.createView(activity);
                    if (adView != null) {
                        holder.holderView.setVisibility(View.GONE);
                        holder.adContainer.addView(adView);
                        // An ad that is fresh before this bind leaves its position for
                        // refreshPendingAd; one already consumed clears it. It is marked consumed
                        // after it is shown.
                        lastHighlighted = nativeAd.isConsumed() ? -1 : position;
                        nativeAd.consume();
                    } else {
                        // If no view comes back, the placeholder shows and the position waits for
                        // refreshPendingAd.
                        holder.holderView.setVisibility(View.VISIBLE);
                        lastHighlighted = position;
                    }
                } else {
                    holder.holderView.setVisibility(View.VISIBLE);
                    lastHighlighted = position;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public final void bindVideo(VideoHolder holder, int position) {
            try {
                VideoEntity item = getItemAt(position);
                ImageLoader.load(holder.thumbnail, item.urlThumb, minWidth);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The cast relies on type 1 holders being created as NativeAdHolder in onCreateViewHolder.
            if (viewHolder.getItemViewType() == 1)
                bindNativeAd((NativeAdHolder)viewHolder, position);
            else
                bindVideo((VideoHolder)viewHolder, position);
        }
    }

    /**
     * Acts only when scrolling stops (state 0, idle), no load is running and the activity flag is
     * false. With first visible 18, 4 children and 22 items, 22 >= 22 requests more; an empty grid
     * never does.
     */
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (loading || newState != 0) return;
            try {
                if (activity.getCurrentVideoFlag()) return;
                int lastInScreen = ((GridLayoutManager) recyclerView.getLayoutManager())
                        .findFirstVisibleItemPosition() + recyclerView.getChildCount();
                int itemCount = photoAdapter.getItemCount();
                // load more if needed
                if (itemCount > 0 && lastInScreen >= itemCount) {
                    requestMoreVideos();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A position of 0 or less adds no arguments, so the grid starts at the top.
     */
    public static RecommendFragment newInstance(int extraPosition) {
        RecommendFragment fragment = new RecommendFragment();
        if (extraPosition > 0) {
            Bundle args = new Bundle();
            args.putInt("extraCurrentPosition", extraPosition);
            fragment.setArguments(args);
        }
        return fragment;

    }

    public static RecommendFragment newInstance(int extraPosition, int extraOffset) {
        RecommendFragment fragment = new RecommendFragment();
        // These keys must match the ones read in onViewCreated and written by saveScrollState.
        Bundle args = new Bundle();
        // Both keys are written even when zero.
        args.putInt("extraCurrentPosition", extraPosition);
        args.putInt("extraCurrentOffset", extraOffset);
        fragment.setArguments(args);
        return fragment;
    }

    public static RecommendFragment newInstance(Bundle args) {
        RecommendFragment fragment = new RecommendFragment();
        // Null leaves the fragment without arguments, which onViewCreated treats as position 0 and
        // offset 0.
        if (args != null)
            fragment.setArguments(args);
        return fragment;
    }

    public final boolean isAlbumListVisible() {
        try {
            // isShown is true only when the list and all its ancestors are visible and attached. A
            // null albumList throws and ends as false.
            return albumList.isShown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * loading is set before the permission check and reset if refused. Otherwise only
     * onPageLoaded clears it, so a request that never answers blocks further loads.
     */
    public final synchronized void requestMoreVideos() {
        try {
            if (loading) return;
            loading = true;

            if (!activity.acquireRequestSlot()) {
                loading = false;
                return;
            }

            // The fragment is the callback, and its onPageLoaded clears loading.
            activity.loadCurrentVideoPage(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void toggleAlbumList() {
        try {
            // A shown list goes to showAlbumList, whose exit animation hides it. A hidden list
            // goes to hideAlbumList, which makes it visible with the entry animation.
            if (isAlbumListVisible())
                showAlbumList();
            else hideAlbumList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        photoGrid = (RecyclerView) view.findViewById(R.id.photo_grid);
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                try {
                    // Ad entities take both columns and videos take one; an out-of-range position
                    // or a missing adapter gives 1.
                    return photoAdapter != null && position < photoAdapter.getItemCount() &&
                            photoAdapter.getItemAt(position).isBanner ? 2 : 1;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return 1;
            }
        });
        photoGrid.setLayoutManager(layoutManager);
        photoGrid.setHasFixedSize(false);
        photoGrid.addOnScrollListener(scrollListener);

        photoAdapter = new VideoAdapter();
        photoGrid.setAdapter(photoAdapter);

        emptyView = view.findViewById(R.id.vEmpty);
        progressView = view.findViewById(R.id.progress);

        int position = 0, offset = 0;
        if (getArguments() != null && getArguments().containsKey("extraCurrentPosition")) {
            position = getArguments().getInt("extraCurrentPosition");
            // Removing the keys means a later onViewCreated on this fragment starts at the top
            // instead of reapplying them. The offset is read only when a position was given.
            getArguments().remove("extraCurrentPosition");
            if (getArguments().containsKey("extraCurrentOffset")) {
                offset = getArguments().getInt("extraCurrentOffset");
                getArguments().remove("extraCurrentOffset");
            }
        }
        setupAlbumList(view);
        setupAutoLoader(view);
        loadPhotos(position, offset, false);
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_video_rcm;
    }

    @Override
    public int getPageType() {
        return -1;
    }

    @Override
    public String getScreenName() {
        return null;
    }

    @Override
    public void onListLoaded(ArrayList<VideoEntity> pageData, int startOfPage, int startAt) {
        try {
            if (activity.getCurrentVideoCount() > 0) {
                if (photoAdapter != null)
                    photoAdapter.setItems(activity.getCurrentVideoList(), startOfPage, startAt);
            }
            else {
                if (photoAdapter != null)
                    photoAdapter.clearItems();
                emptyView.setVisibility(View.VISIBLE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        hideProgress();
    }

    @Override
    public void onPageLoaded(ArrayList<VideoEntity> pageData) {
        try {
            if (pageData != null && !pageData.isEmpty()) {
                if (photoAdapter != null)
                    photoAdapter.appendItems(pageData);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        loading = false;
    }

    @Override
    public void onHostReady() {
        try {
            // Read before replacing, so photos load only when the list goes from empty to
            // non-empty. The item shown then is the start item, so no later setup picks another.
            boolean needLoading = albumAdapter.getCount() <= 0;
            albumAdapter.replaceAlbums(activity.getVideoRcmList());
            if (needLoading && albumAdapter.getCount() > 0) {
                activity.autoDownloading = true;
                // doLoadMore is true, so an empty cache requests the list instead of deferring.
                loadPhotos(0, 0, true);
                VideoRcmItem item = activity.getCurrentVideoItem();
                currentAlbumText.setText(item.title);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getFirstVisiblePosition() {
        try {
            return ((GridLayoutManager) photoGrid.getLayoutManager()).findFirstVisibleItemPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getScrollOffset() {
        try {
            View v = photoGrid.getChildAt(0);
            return (v != null) ? (v.getTop() - photoGrid.getPaddingTop()) : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    public void showAlbumList() {
        // Collapses the list: the AnimationListener set in setupAlbumList sets it GONE when
        // listOutAnim ends, and the button rotates back.
        albumList.startAnimation(listOutAnim);
        toggleButton.startAnimation(rotateResetAnim);
    }

    public final void cancelAutoLoad() {
        try {
            if (autoLoader != null)
                autoLoader.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideAlbumList() {
        // Stops the AutoLoader and refreshes the rows if the activity reports a changed list. The
        // list is made visible before topInAnim starts, then the activity starts downloading with
        // the tag expandListRcm.
        cancelAutoLoad();
        try {
            if(activity.isRcmListChanged()) {
                albumAdapter.replaceAlbums(activity.getVideoRcmList());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        toggleButton.startAnimation(rotate45Anim);
        albumList.setVisibility(View.VISIBLE);
        albumList.startAnimation(topInAnim);
        activity.startVideoDownload("expandListRcm");
    }

    public Bundle saveScrollState() {
        try {
            Bundle outState = new Bundle();
            // Same calculation as getFirstVisiblePosition and getScrollOffset. The inner try keeps
            // the position with offset 0 if the offset fails; an outer failure returns null, which
            // newInstance(Bundle) accepts.
            int currentPosition =
                    ((GridLayoutManager) photoGrid.getLayoutManager()).findFirstVisibleItemPosition(),
                currentOffset = 0;
            try {
                View v = photoGrid.getChildAt(0);
                currentOffset = (v != null) ? (v.getTop() - photoGrid.getPaddingTop()) : 0;
            } catch (Exception e) { e.printStackTrace(); }
            outState.putInt("extraCurrentPosition", currentPosition);
            outState.putInt("extraCurrentOffset", currentOffset);
            return outState;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public Bundle getSavedState() {
        return saveScrollState();
    }

    @Override
    public void restorePhotos() {
        try {
            if (photoAdapter != null && photoAdapter.getItemCount() > 0)
                return;
            if (activity.getCurrentVideoCount() > 0) {
                if (photoAdapter != null) {
                    photoAdapter.setItems(activity.getCurrentVideoList(), pendingPosition, pendingOffset);
                    return;
                }
            }
            emptyView.setVisibility(View.VISIBLE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void hideProgress() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    public final void setupAutoLoader(View root) {
        // onLoadMore applies the same flag check as the scroll listener. onScrollUp collapses the
        // album list if it is shown, and the total count is the grid's item count.
        autoLoader = new AutoLoader(activity, root, photoGrid, new AutoLoader.Callback() {
            @Override
            public void onLoadMore() {
                if (!activity.getCurrentVideoFlag())
                    requestMoreVideos();
            }

            @Override
            public void onScrollUp() {
                try {
                    if (isAlbumListVisible())
                        showAlbumList();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public int getTotalCount() {
                return photoAdapter.getItemCount();
            }
        });
    }

    @Override
    public void refreshPendingAd() {
        try {
            if (photoAdapter != null)
                photoAdapter.refreshPendingPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadPhotos(int startOfPage, int startAt, boolean doLoadMore) {
        try {
            // Cached items are bound at once. Otherwise doLoadMore picks between requesting a page
            // and a deferred load that restorePhotos completes with the saved position; while a
            // deferred load already runs, it may have read the items before this one came, so the
            // page is requested.
            if (activity.getCurrentVideoCount() > 0) {
                // bind rcm data
                photoAdapter.setItems(activity.getCurrentVideoList(), startOfPage, startAt);
            } else {
                if (doLoadMore || activity.recommendLoading)
                    activity.loadCurrentVideoList(this);
                else {
                    // loadPhotos(12, -40, false) with nothing cached and no load running stores 12
                    // and -40 here, and restorePhotos later places the grid there.
                    pendingPosition = startOfPage;
                    pendingOffset = startAt;
                    activity.loadMoreRcm("VideoRcm");
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void setupAlbumList(View root) {
        try {
            // Runs before the album list and current item are read below.
            activity.commitPendingRcm();

            toggleButton = root.findViewById(R.id.btnToggleListRcm);
            albumList = (ListView) root.findViewById(R.id.listRcm);
            currentAlbumText = (TextView) root.findViewById(R.id.tvCurrentAlbumRcm);
            albumAdapter = new AlbumAdapter(activity.getVideoRcmList());
            albumList.setAdapter(albumAdapter);
            albumList.setOnItemClickListener((adapterView,v,position,id)->
                    onAlbumSelected(adapterView,v,position,id));

            topInAnim = AnimationUtils.loadAnimation(activity, R.anim.top_in);
            listOutAnim = AnimationUtils.loadAnimation(activity, R.anim.list_rcm_photo_top_out);
            rotate45Anim = AnimationUtils.loadAnimation(activity, R.anim.rotation_45);
            rotateResetAnim = AnimationUtils.loadAnimation(activity, R.anim.rotation_reset_45);

            listOutAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The only place in this class that sets the list GONE, so the list collapses
                    // only after the exit animation finishes.
                    if (albumList != null)
                        albumList.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            root.findViewById(R.id.frameHeaderRcm).setOnClickListener((v)->onHeaderClick(v));

            // current rcm item
            VideoRcmItem item = activity.getCurrentVideoItem();
            // With no current item, the header text stays unset and no random album is picked.
            if (item == null) return;

            // only on the first setup
            if (!activity.autoDownloading) {
                activity.autoDownloading = true;
                if (MyApplication.isDeviceSupported()
                        && activity.getVideoRcmList().size() > 1) {
                    activity.pickRandomRcmIndex();
                    item = activity.getCurrentVideoItem();
                    activity.currentVideoId = item.id;
                }
            }

            currentAlbumText.setText(item.title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
