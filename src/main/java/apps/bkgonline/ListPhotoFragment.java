/*
 * Shows the host activity's current album as a two-column photo grid, where banner items span both
 * columns and are bound as native ads, with pull-to-refresh, a bottom page controller (home, up,
 * down, end) and a drop-down album list. onViewCreated wires the views, reads a start position
 * from the arguments, builds the album list and then calls loadPhotos, which either binds photos
 * the activity already holds or asks the activity to fetch them. The activity answers through the
 * PhotoLoaderCallback methods, which hand lists to PhotoGridAdapter and clear isLoading.
 * isLoading, set through setLoading, makes scroll-end requests, page requests and photo taps
 * return early. Opening the page controller closes the album list and opening the album list
 * closes the page controller.
 */
package apps.bkgonline;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import td368.apps.bkgonline.views.SquaredImageView;

/**
 * Implements the loader callback and list-state interfaces so the activity can push loaded lists
 * and read back the scroll position; every data call goes through the inherited activity field, so
 * the fragment must be attached before any of its methods run.
 */
public class ListPhotoFragment extends BaseFragment
        implements View.OnClickListener,
        PhotoLoaderCallback,
        ListStateProvider,
        SwipeRefreshLayout.OnRefreshListener {
    public RecyclerView photoRecycler;
    public SwipeRefreshLayout swipeRefresh;
    public PhotoGridAdapter photoAdapter;
    /**
     * The layout, bottom bar and shadow are always shown or hidden together; the toggle plays the
     * rotate animation on show and the reset animation on hide.
     */
    public View pageControllerLayout, bottomPageController, pageControllerShadow, pageControllerToggle;
    public Animation bottomInAnim, bottomOutAnim, toggleRotateAnim, toggleRotateResetAnim;
    public ListView albumListView;
    public AlbumListAdapter albumAdapter;
    public TextView currentAlbumText;
    public Animation albumInAnim, albumOutAnim, albumRotateAnim, albumRotateResetAnim;
    public View albumToggleButton;
    public View dailyDownloadView;
    public TextView dailyDownloadText;
    /**
     * Debounce flag. tryAcquireClick clears it and clickResetTask sets it back after 200 ms. onResume
     * also sets it back to true.
     */
    public boolean canClick = true;
    /**
     * Created with the fragment, so it posts to the looper of the constructing thread;
     * tryAcquireClick removes any pending reset before posting a new one, so at most one reset is
     * queued.
     */
    public Handler clickHandler = new Handler();
    public Runnable clickResetTask = new Runnable() {
        @Override
        public void run() {
            canClick = true;
        }
    };

    /**
     * Cleared at the end of every list callback, whatever happened inside it; while true, the
     * scroll listener, requestNextPage, requestMorePhotos and photo taps do nothing.
     */
    public boolean isLoading;
    /**
     * Written only by loadPhotos when it hands loading to loadMoreRcm, and read by restorePhotos
     * to scroll once the activity's photos are ready.
     */
    public int savedPosition, savedOffset;
    /**
     * Checks for the end of the list only when scrolling has stopped and no load is running, so a
     * fling triggers at most one request once it settles.
     */
    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (isLoading) {
                return;
            }

            // 0 is RecyclerView.SCROLL_STATE_IDLE; dragging and settling states are ignored.
            if (newState != 0) {
                return;
            }

            try {
                // When the current-photo flag is false the next album page is requested; when it
                // is true more photos are requested only if the activity reports a saved count
                // above zero for the current album.
                if (!activity.getCurrentPhotoFlag()) {
                    // First visible position plus attached child count approximates the index past
                    // the last shown item. Example: first visible 96 with 4 children gives 100,
                    // and with 100 items 100 >= 100 triggers a request.
                    int itemCount = (((GridLayoutManager) recyclerView
                            .getLayoutManager())
                            .findFirstVisibleItemPosition()) + recyclerView.getChildCount();
                    int totalItemCount = photoAdapter.getItemCount();
                    // On an empty grid findFirstVisibleItemPosition returns -1 and there are no
                    // children, so the sum is -1 and the itemCount > 0 check blocks a request.
                    if (itemCount > 0 && itemCount >= totalItemCount) {
                        requestNextPage();
                    }
                } else {
                    int cacheCount = activity.getSavedCount(activity.getCurrentAlbum());
                    if (cacheCount > 0) {
                        int itemCount = (((GridLayoutManager) recyclerView
                                .getLayoutManager())
                                .findFirstVisibleItemPosition()) + recyclerView.getChildCount();
                        int totalItemCount = photoAdapter.getItemCount();
                        if (itemCount > 0 && itemCount >= totalItemCount) {
                            requestMorePhotos();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Wraps the caller's extras under "EXTRA_LIST_PHOTO", the first key onViewCreated checks. Null extras
     * leave the fragment without arguments, so it starts at position 0.
     */
    public static ListPhotoFragment newInstance(Bundle extras) {
        // Placing the extras under one key lets onViewCreated tell this form apart from the
        // position-only arguments of the other factories.
        ListPhotoFragment f = new ListPhotoFragment();
        if (extras != null) {
            Bundle args = new Bundle();
            args.putBundle("EXTRA_LIST_PHOTO", extras);
            f.setArguments(args);
        }
        return f;
    }


    @Override
    public int getPageType() {
        return -1;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_list_photo;
    }

    @Override
    public String getScreenName() {
        return null;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void onHostReady() {

    }

    @Override
    public void onResume() {
        super.onResume();
        canClick = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        photoRecycler = (RecyclerView) view.findViewById(R.id.recycler);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        // Two columns; the span lookup gives banner items both spans so an ad fills a whole row,
        // and every other item one span.
        GridLayoutManager gridLayout = new GridLayoutManager(activity, 2);
        gridLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                try {
                    // The bounds check and the catch both fall back to one span, so a stale
                    // position during layout cannot break the grid.
                    if (photoAdapter != null && position < photoAdapter.getItemCount()) {
                        ImageItem item = photoAdapter.getPhoto(position);
                        if (item.isBanner) {
                            return 2;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return 1;
            }
        });
        photoRecycler.setLayoutManager(gridLayout);
        photoRecycler.setHasFixedSize(false);
        photoRecycler.addOnScrollListener(scrollListener);
        // The adapter's constructor reads the activity's half width, so it must be built after the
        // view is attached to the activity.
        photoAdapter = new PhotoGridAdapter();
        photoRecycler.setAdapter(photoAdapter);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);

        dailyDownloadView = view.findViewById(R.id.vDLDaily);
        dailyDownloadText = (TextView) view.findViewById(R.id.tvDLDaily);
        view.findViewById(R.id.btnDLDaily).setOnClickListener(this);
        // Sets the daily download button from the current album before any photos load.
        refreshDailyButton();

        pageControllerLayout = view.findViewById(R.id.llBtnPageController);
        pageControllerToggle = view.findViewById(R.id.btnTogglePageController);
        bottomPageController = view.findViewById(R.id.viewBottomPageController);
        pageControllerShadow = view.findViewById(R.id.viewShadowBottomPageController);
        // The four page controller views must be found first, because initAnimations sets their
        // visibility to match activity.expandController.
        initAnimations();
        pageControllerToggle.setOnClickListener(this);
        view.findViewById(R.id.btnPageHome).setOnClickListener(this);
        view.findViewById(R.id.btnPageUp).setOnClickListener(this);
        view.findViewById(R.id.btnPageDown).setOnClickListener(this);
        view.findViewById(R.id.btnPageEnd).setOnClickListener(this);
        // All three start at 0, so a fragment without arguments starts at the top and requests the
        // 100-photo minimum.
        int numPhoto, currentPosition, currentOffset; currentPosition = currentOffset = numPhoto = 0;
        if (getArguments() != null) {
            // Wrapped extras come from saveState: numPhoto is the count saved there and the offset
            // stays 0.
            if (getArguments().containsKey("EXTRA_LIST_PHOTO")) {
                Bundle photoOnlineBundle = getArguments().getBundle("EXTRA_LIST_PHOTO");
                if (photoOnlineBundle != null) {
                    numPhoto = photoOnlineBundle.getInt("extraNumPhoto");
                    currentPosition = photoOnlineBundle.getInt("extraCurrentPosition", 0);
                    // Each branch removes the keys it read, so a later onViewCreated on the same
                    // fragment does not jump back to the old position.
                    getArguments().remove("EXTRA_LIST_PHOTO");
                }
            } else if (getArguments().containsKey("extraCurrentOffset")) {
                currentPosition = getArguments().getInt("extraCurrentPosition");
                currentOffset = getArguments().getInt("extraCurrentOffset");
                // Requests 100 photos past the target so the grid holds the target position plus a
                // page beyond it.
                numPhoto = 100 + currentPosition;
                getArguments().remove("extraCurrentPosition");
                getArguments().remove("extraCurrentOffset");
            } else if (getArguments().containsKey("extraCurrentPosition")) {
                currentPosition = getArguments().getInt("extraCurrentPosition");
                numPhoto = 100 + currentPosition;
                getArguments().remove("extraCurrentPosition");
            }
        }
        // Runs before loadPhotos so reloadRcmAlbums has been called and the current album label is
        // set before the album's photos are read.
        initAlbumList(view);
        // Never asks for fewer than 100 photos. Example: a saved count of 40 becomes 100, while
        // 350 stays 350.
        loadPhotos(Math.max(numPhoto, 100), currentPosition, currentOffset, false);
    }

    @Override
    public int getFirstVisiblePosition() {
        try {
            // Returns RecyclerView.NO_POSITION (-1) when nothing is laid out, and 0 if the lookup
            // throws.
            return ((GridLayoutManager) photoRecycler.getLayoutManager()).findFirstVisibleItemPosition();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    @Override
    public int getScrollOffset() {
        try {
            // Top of the first attached child relative to the top padding, 0 or negative once it
            // is partly scrolled off; paired with the first visible position it can be fed to
            // scrollToPositionWithOffset.
            View firstChild = photoRecycler.getChildAt(0);
            return firstChild != null ? firstChild.getTop() - photoRecycler.getPaddingTop() : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public void onListLoaded(ArrayList<ImageItem> photos, int targetPosition, int scrollOffset) {
        try {
            if (photoAdapter != null) {
                if (photos != null && !photos.isEmpty()) {
                    photoAdapter.setPhotos(photos, targetPosition, scrollOffset);
                } else {
                    photoAdapter.clearPhotoList();
                }
            }
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
        } catch (Exception e) {}
        // Runs after the try, so the loading gate opens even when updating the adapter threw.
        isLoading = false;
    }

    @Override
    public void onPageLoaded(ArrayList<ImageItem> loadedPhotos) {
        try {
            if (loadedPhotos != null && !loadedPhotos.isEmpty() && photoAdapter != null) {
                photoAdapter.addPhotos(loadedPhotos);
            }
        } catch (Exception e) {}
        isLoading = false;
    }

    @Override
    public void onMorePhotosLoaded(ArrayList<ImageItem> additionalPhotos) {
        try {
            if (additionalPhotos != null && !additionalPhotos.isEmpty() && photoAdapter != null) {
                final int previousCount = photoAdapter.getItemCount();
                photoAdapter.addPhotos(additionalPhotos);
                // The short delay gives the grid time to process the insertion before it scrolls.
                photoRecycler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            photoRecycler.scrollToPosition(previousCount);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 50);
            }
        } catch (Exception e) {}
        isLoading = false;
    }

    @Override
    public void onNewPhotosLoaded(boolean replaceAll, ArrayList<ImageItem> newPhotos) {
        try {
            if (newPhotos != null && !newPhotos.isEmpty() && photoAdapter != null) {
                photoAdapter.insertPhotos(replaceAll, newPhotos);
                photoRecycler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            photoRecycler.scrollToPosition(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 50);
                refreshDailyButton();
            }
        } catch (Exception e) {}
        isLoading = false;
    }

    @Override
    public void restorePhotos() {
        try {
            if (photoAdapter != null && photoAdapter.getItemCount() > 0) {
                return;
            }
            if (activity.getPhotoCountForCurrent() > 0) {
                photoAdapter.setPhotos(activity.getCurrentAlbumPhotos(), savedPosition, savedOffset);
            } else {
                photoAdapter.clearPhotoList();
            }
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public Bundle getSavedState() {
        // Same bundle as saveState, so it can be null.
        return saveState();
    }

    @Override
    public void refreshPendingAd() {
        try {
            // Lets the host ask for a rebind of an ad slot that was bound without a fresh ad.
            if (photoAdapter != null) {
                photoAdapter.refreshPendingPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // SwipeRefreshLayout.OnRefreshListener implementation
    @Override
    public void onRefresh() {
        try {
            // A new Handler on the calling thread, which for this listener is the UI thread, so
            // the view work in run() happens there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean refreshed = activity.updateDailyQuota();
                        if (refreshed) {
                            refreshDailyButton();
                            Analytics.logEvent(new AnalyticsEvent("Actions", "UserRefreshData"));
                        }
                        swipeRefresh.setRefreshing(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // View.OnClickListener implementation
    @Override
    public void onClick(View v) {
        // Paging buttons share the 200 ms debounce; the daily download button does not and may
        // fire on every tap.
        switch (v.getId()) {
            case R.id.btnTogglePageController:
                if (!tryAcquireClick()) {
                    return;
                }
                togglePageController();
                break;
            case R.id.btnPageHome:
                if (!tryAcquireClick()) {
                    return;
                }
                goToHomeOrEnd(true);
                break;
            case R.id.btnPageUp:
                if (!tryAcquireClick()) {
                    return;
                }
                pageUpOrDown(true);
                break;
            case R.id.btnPageDown:
                if (!tryAcquireClick()) {
                    return;
                }
                pageUpOrDown(false);
                break;
            case R.id.btnPageEnd:
                if (!tryAcquireClick()) {
                    return;
                }
                goToHomeOrEnd(false);
                break;
            case R.id.btnDLDaily:
                try {
                    // Passes this fragment as the callback, so results arrive through
                    // onNewPhotosLoaded or the other loader methods.
                    activity.loadPhotosFirst(this);
                    Analytics.logEvent(new AnalyticsEvent("Actions", "DlDailyClick"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    // blocks repeated clicks for 200 ms
    public final boolean tryAcquireClick() {
        // Example: a tap at 0 ms clears canClick, a second tap at 100 ms is refused, and the reset
        // at 200 ms allows the next one.
        if (!canClick) {
            return false;
        }

        canClick = false;
        clickHandler.removeCallbacks(clickResetTask);
        clickHandler.postDelayed(clickResetTask, 200);

        return true;
    }

    /**
     * Returns null if the grid or host fails. The keys match those onViewCreated reads from a wrapped
     * "EXTRA_LIST_PHOTO" bundle.
     */
    public Bundle saveState() {
        try {
            Bundle state = new Bundle();
            // Saves the last visible position, not the first, so after a restore the grid scrolls
            // to bring the item at the bottom of the old view back into view.
            int currentPosition = ((GridLayoutManager) photoRecycler.getLayoutManager()).findLastVisibleItemPosition();
            state.putInt("extraCurrentPosition", currentPosition);
            int numPhoto = activity.getPhotoCountForCurrent();
            state.putInt("extraNumPhoto", numPhoto);
            return state;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * onViewCreated will request this position plus 100 photos.
     */
    public static ListPhotoFragment newInstanceAtPosition(int targetPosition) {
        // No wrapper bundle, so onViewCreated takes its position-only branch.
        ListPhotoFragment fragment = new ListPhotoFragment();
        Bundle args = new Bundle();
        args.putInt("extraCurrentPosition", targetPosition);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * onViewCreated applies the offset together with the position and requests the position plus 100 photos.
     */
    public static ListPhotoFragment newInstanceAtPositionOffset(int targetPosition, int scrollOffset) {
        ListPhotoFragment listPhotoFragment = new ListPhotoFragment();
        Bundle args = new Bundle();
        args.putInt("extraCurrentPosition", targetPosition);
        args.putInt("extraCurrentOffset", scrollOffset);
        listPhotoFragment.setArguments(args);
        return listPhotoFragment;
    }

    /**
     * Loads the page controller animations, then sets the controller's visibility straight from
     * activity.expandController without animating.
     */
    public final void initAnimations() {
        bottomInAnim = AnimationUtils.loadAnimation(activity, R.anim.bottom_in);
        bottomOutAnim = AnimationUtils.loadAnimation(activity, R.anim.bottom_out);
        toggleRotateAnim = AnimationUtils.loadAnimation(activity, R.anim.rotation_45);
        toggleRotateResetAnim = AnimationUtils.loadAnimation(activity, R.anim.rotation_reset_45);
        // Hiding waits for the slide-out to finish; the three views turn GONE only in
        // onAnimationEnd so the animation stays visible while it plays.
        bottomOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (pageControllerLayout != null) {
                    pageControllerLayout.setVisibility(View.GONE);
                }
                if (bottomPageController != null) {
                    bottomPageController.setVisibility(View.GONE);
                }
                if (pageControllerShadow != null) {
                    pageControllerShadow.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Two mismatches are fixed: hidden but recorded as expanded shows the views, shown but
        // recorded as collapsed hides them.
        if (!isPageControllerShown()) {
            if (activity.expandController) {
                if (pageControllerLayout != null) {
                    pageControllerLayout.setVisibility(View.VISIBLE);
                }
                if (bottomPageController != null) {
                    bottomPageController.setVisibility(View.VISIBLE);
                }
                if (pageControllerShadow != null) {
                    pageControllerShadow.setVisibility(View.VISIBLE);
                }
            }
        } else if (!activity.expandController) {
            if (pageControllerLayout != null) {
                pageControllerLayout.setVisibility(View.GONE);
            }
            if (bottomPageController != null) {
                bottomPageController.setVisibility(View.GONE);
            }
            if (pageControllerShadow != null) {
                pageControllerShadow.setVisibility(View.GONE);
            }
        }
    }

    public final boolean isPageControllerShown() {
        boolean shown = false;
        try {
            // isShown also needs every ancestor to be visible and the view attached; a null view
            // reaches the catch and reads as hidden.
            shown = pageControllerLayout.isShown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shown;
    }

    public final void showPageController() {
        // Visibility must be set before the animation starts or the slide-in would not be seen.
        pageControllerLayout.setVisibility(View.VISIBLE);
        bottomPageController.setVisibility(View.VISIBLE);
        pageControllerShadow.setVisibility(View.VISIBLE);
        pageControllerLayout.startAnimation(bottomInAnim);
        pageControllerToggle.startAnimation(toggleRotateAnim);

        // Stores the expanded state in the activity so initAnimations restores it when the view is
        // created again.
        activity.setExpandController(true);
    }

    /**
     * Synchronized together with requestMorePhotos on this fragment; the isLoading check stops a
     * second request while one is running, and nothing is requested offline.
     */
    public final synchronized void requestNextPage() {
        try {
            if (isLoading) {
                return;
            }
            if (!activity.isNetworkAvailable()) {
                return;
            }
            activity.loadMoreAlbumPhotos(this, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike requestNextPage, this makes no network check before asking the activity.
     */
    public final synchronized void requestMorePhotos() {
        try {
            if (isLoading) {
                return;
            }
            activity.loadPhotosMore(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean isAlbumListShown() {
        boolean shown = false;
        try {
            shown = albumListView.isShown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return shown;
    }

    public final void hidePageController() {
        // The views stay visible until bottomOutAnim ends and its listener sets them GONE.
        pageControllerLayout.startAnimation(bottomOutAnim);
        pageControllerToggle.startAnimation(toggleRotateResetAnim);

        activity.setExpandController(false);
    }

    public final void pageUpOrDown(boolean goUp) {
        try {
            // A page is the number of attached children, which roughly equals the cells on screen.
            int pageCount = photoRecycler.getChildCount();
            if (goUp) {
                GridLayoutManager layoutManager = (GridLayoutManager) photoRecycler.getLayoutManager();
                int upPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                // Example: first fully visible 40 with 8 children scrolls to 32; 5 scrolls to 0,
                // and -1 from an empty grid is clamped to 0.
                upPosition = Math.max(0, upPosition - pageCount);

                photoRecycler.smoothScrollToPosition(upPosition);
            } else {
                GridLayoutManager layoutManager = (GridLayoutManager) photoRecycler.getLayoutManager();
                int downPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                int lastPosition = photoAdapter.getItemCount() - 1;
                // Example: last fully visible 47 with 8 children targets 55, clamped to the last
                // index; with 50 items the target is 49.
                downPosition = Math.min(downPosition + pageCount, lastPosition);
                photoRecycler.smoothScrollToPosition(downPosition);

                if (!activity.getCurrentPhotoFlag()) {
                    // Reaching the last index with the current-photo flag off also asks for the
                    // next page, as scrolling to the end would.
                    if (downPosition == lastPosition) {
                        requestNextPage();
                    }
                }
            }
            Analytics.logEvent(new AnalyticsEvent("Actions", goUp ? "PageUpClick" : "PageDownClick"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void selectPhoto(int index) {
        try {
            // Taps are ignored offline; index is an adapter position, and RecyclerView.NO_POSITION
            // (-1) is passed on unchanged.
            if (activity == null || !activity.isNetworkAvailable()) {
                return;
            }
            activity.showPhotoCategory(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void goToHomeOrEnd(boolean goHome) {
        try {
            if (goHome) {
                // Jumps without animation, unlike page up and down.
                photoRecycler.scrollToPosition(0);
            } else {
                // Jumps to the last index; with the current-photo flag off the next page is
                // requested right away instead of waiting for the scroll listener.
                photoRecycler.scrollToPosition(photoAdapter.getItemCount() - 1);
                if (!activity.getCurrentPhotoFlag()) {
                    // load content at end of page request
                    requestNextPage();
                }
            }
            Analytics.logEvent(new AnalyticsEvent("Actions", goHome ? "PageHomeClick" : "PageEndClick"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showAlbumList() {
        // ensure page controller is hidden
        if (isPageControllerShown()) {
            hidePageController();
        }

        // update albumItems
        try {
            // The adapter is refreshed from the activity's video sources only while isRcmLoading
            // reports true; otherwise it keeps the items it already has.
            if (activity.isRcmLoading()) {
                ArrayList<Album> albumItems = activity.getVideoSources();
                albumAdapter.setAlbumItems(albumItems);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        albumToggleButton.startAnimation(albumRotateAnim);
        // Visible before the animation starts; hideAlbumList hands the GONE state to
        // albumOutAnim's end listener.
        albumListView.setVisibility(View.VISIBLE);
        albumListView.startAnimation(albumInAnim);

        final String AutoLoad = "expandListRcm";
        // Reports the expansion to the activity under the "expandListRcm" key.
        activity.requestAutoDownload(AutoLoad);
    }

    public final void hideAlbumList() {
        // The list stays visible until albumOutAnim ends, so isAlbumListShown keeps returning true
        // while it slides out.
        albumListView.startAnimation(albumOutAnim);
        albumToggleButton.startAnimation(albumRotateResetAnim);
    }

    public final void togglePageController() {
        try {
            // Opening the controller first closes the album list, which keeps the two panels from
            // being open at once.
            if (isPageControllerShown()) {
                hidePageController();
            } else {
                if (isAlbumListShown()) {
                    hideAlbumList();
                }
                showPageController();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by the album header and by item taps, so a tap on an album always closes the list.
     */
    public void toggleAlbumList() {
        try {
            if (isAlbumListShown()) {
                hideAlbumList();
            } else {
                showAlbumList();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void initAlbumList(View parent) {
        try {
            // The vListRcm panel is visible only when the activity reports no rcm videos.
            parent.findViewById(R.id.vListRcm).setVisibility(activity.hasRcmVideos() ? View.GONE : View.VISIBLE);
            activity.reloadRcmAlbums();
            albumToggleButton = parent.findViewById(R.id.btnToggleListRcm);
            albumListView = (ListView) parent.findViewById(R.id.listRcm);
            currentAlbumText = (TextView) parent.findViewById(R.id.tvCurrentAlbumRcm);
            ArrayList<Album> albumItems = activity.getVideoSources();
            // The adapter keeps the activity's list as given until setAlbumItems replaces it with
            // a copy.
            albumAdapter = new AlbumListAdapter(albumItems);
            albumListView.setAdapter(albumAdapter);
            albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        toggleAlbumList();
                        // Tapping the album already selected, or any album while offline, only
                        // closes the list.
                        if (activity.getCurrentPosition() != position) {
                            if (!activity.isNetworkAvailable()) {
                                return;
                            }
                            activity.setCurrentAlbum(position);
                            // Refreshing the daily state means that, if the new album has no
                            // cached photos, loadPhotos fetches 100 from position 0 through
                            // loadAlbumPhotos.
                            loadPhotos(100, 0, 0, true);
                            refreshDailyButton();
                            // send change Album event to Analytics
                            Album album = activity.getCurrentAlbum();
                            currentAlbumText.setText(album.name);
                            // The event name combines the album's id and skipValue, so each album
                            // and value gets its own event.
                            Analytics.logEvent(new AnalyticsEvent("PhotoRcmActions", "SelectAlbum_" + album.id + "_v" + album.skipValue));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            albumInAnim = AnimationUtils.loadAnimation(activity, R.anim.top_in);
            albumOutAnim = AnimationUtils.loadAnimation(activity, R.anim.list_rcm_photo_top_out);
            albumRotateAnim = AnimationUtils.loadAnimation(activity, R.anim.rotation_45);
            albumRotateResetAnim = AnimationUtils.loadAnimation(activity, R.anim.rotation_reset_45);
            // As with the page controller, the list turns GONE only after its slide-out animation
            // ends.
            albumOutAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (albumListView != null) {
                        albumListView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            parent.findViewById(R.id.frameHeaderRcm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleAlbumList();
                }
            });

            // Every step shares one try, so a failure stops the rest of the wiring;
            // isAlbumListShown then finds a null list, hits its catch and reports the list as
            // hidden.
            currentAlbumText.setText(activity.getCurrentAlbum().name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Three ways in: cached photos are bound at once; with refreshDaily the activity fetches
     * numPhoto photos; otherwise the position is saved and loading is handed to loadMoreRcm, and
     * restorePhotos applies it later. numPhoto is used only by the second way.
     */
    public final void loadPhotos(int numPhoto, int currentPosition, int currentOffset, boolean refreshDaily) {
        try {
            if (activity.getPhotoCountForCurrent() > 0) {
                photoAdapter.setPhotos(activity.getCurrentAlbumPhotos(),
                        currentPosition, currentOffset);
            } else if (refreshDaily){
                activity.loadAlbumPhotos(this, null, numPhoto, currentPosition, currentOffset, true);
            } else {
                savedPosition = currentPosition;
                savedOffset = currentOffset;
                activity.loadMoreRcm("ListPhoto");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void refreshDailyButton() {
        try {
            Album album = activity.getCurrentAlbum();
            // A count above zero shows the button with the count formatted into btn_dl_daily; zero
            // or less hides it, but only if it is currently shown.
            int downloadedCount = activity.getMaxDownloadCount(album);
            if (downloadedCount > 0) {
                dailyDownloadText.setText(getString(
                        R.string.btn_dl_daily, downloadedCount));
                dailyDownloadText.setSelected(true);
                dailyDownloadView.setVisibility(View.VISIBLE);
            } else if (dailyDownloadView.isShown()) {
                dailyDownloadView.setVisibility(View.GONE);
                dailyDownloadText.setSelected(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * View type 1 is a native ad and 0 is a photo; the three view-type methods must agree on this. photos stays
     * null until first set, and getItemCount() reads that as 0.
     */
    public class PhotoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ArrayList<ImageItem> photos;
        /**
         * Adapter position of the last ad slot bound without a fresh ad, or -1 when none is
         * pending; refreshPendingPosition uses it to rebind that slot.
         */
        public int pendingRefreshPosition = -1;
        /**
         * bannerIndex of the last bound ad, compared with the next one through
         * activity.isWithinLimit to decide whether to change ads.
         */
        public int lastAdPosition = -1;
        public int imageSize;
        public int adHeight;

        public PhotoGridAdapter() {
            // Photos load at half the screen width to fit one column; ad rows span both columns
            // but are also half the width tall.
            imageSize = activity.getHalfWidth();
            adHeight = activity.getHalfWidth();
        }

        public class PhotoViewHolder extends RecyclerView.ViewHolder {
            public SquaredImageView photoImage;
            public TextView debugText;
            public View favButton;

            public PhotoViewHolder(View view) {
                super(view);
                photoImage = (SquaredImageView) view.findViewById(R.id.item_list_home_image);
                favButton = view.findViewById(R.id.btnFav);
                debugText = (TextView) view.findViewById(R.id.tvDebug);
                // The debug label starts hidden on every new holder.
                debugText.setVisibility(View.GONE);
            }
        }

        public class NativeAdViewHolder extends RecyclerView.ViewHolder {
            public View holderNative;
            public FrameLayout adContainer;

            public NativeAdViewHolder(View view) {
                super(view);
                // Inflating with a parent and attachToRoot false gives the view layout params, so
                // this is not null; the height is fixed before any ad is added.
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                lp.height = adHeight;
                holderNative = view.findViewById(R.id.holderNative);
                adContainer = (FrameLayout) view.findViewById(R.id.frameNativeAd);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View itemView = LayoutInflater.from(activity)
                        .inflate(R.layout.item_native_ad, parent, false);
                return new NativeAdViewHolder(itemView);
            }
            View itemView = LayoutInflater.from(activity)
                    .inflate(R.layout.item_list_photo, parent, false);
            final PhotoViewHolder holder = new PhotoViewHolder(itemView);
            // Listeners are set once per holder and read the adapter position at click time, so
            // recycled holders report their current row.
            holder.photoImage.setOnClickListener(v -> onPhotoClick(holder, v));
            holder.favButton.setOnClickListener(v -> onFavoriteClick(holder, v));
            return holder;
        }

        private void onPhotoClick(PhotoViewHolder holder, View v) {
            // Taps are dropped while a load is running, so a tap cannot open a row whose contents
            // are about to change.
            if (isLoading) {
                return;
            }
            try {
                int position = holder.getAdapterPosition();
                selectPhoto(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void onFavoriteClick(PhotoViewHolder holder, View v) {
            try {
                int position = holder.getAdapterPosition();
                toggleFavorite(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * When isFav is 1 the favorite is cleared, otherwise it is marked and two analytics events
         * are logged; item.isFav and the redrawn row change only when the table call reports
         * success.
         */
        public final void toggleFavorite(int position) {
            try {
                ImageItem item = getPhoto(position);
                BkgDatabase.getInstance(activity);
                BkgDatabase.PhotoTable photoTable = null;
                int newFavorite = 0;
                boolean success;
                if (item.isFav == 1) {
                    // remove favorite
                    success = photoTable.clearFavorite(item.id);
                } else {
                    // add favorite
                    success = photoTable.markFavorite(item.id);
                    try {
                        String title = activity.getDisplayName(item.name);
                        Analytics.logEvent(new AnalyticsEvent("Photos", title + "_AddFav"),
                                new AnalyticsEvent("Actions", "ListPhotoAddFav"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    newFavorite = 1;
                }
                if (success) {
                    item.isFav = newFavorite;
                    notifyItemChanged(position);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public final void insertPhotos(boolean replaceAll, ArrayList<ImageItem> newPhotos) {
            try {
                if (newPhotos != null && !newPhotos.isEmpty()) {
                    // An empty adapter goes through setPhotos, which also scrolls to the top.
                    if (getItemCount() == 0) {
                        setPhotos(newPhotos, 0, 0);
                    } else {
                        // replaceAll swaps in a copy of the new list and drops any pending ad
                        // position, since the old positions no longer apply.
                        if (replaceAll) {
                            photos = new ArrayList<>();
                            photos.addAll(newPhotos);
                            pendingRefreshPosition = -1;
                            notifyDataSetChanged();
                        } else {
                            // Example: 100 existing items and 10 new ones insert positions 0 to 9
                            // and move the old items to 10 to 109.
                            photos.addAll(0, newPhotos);
                            notifyItemRangeInserted(0, newPhotos.size());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public final void addPhotos(ArrayList<ImageItem> newPhotos) {
            try {
                if (newPhotos != null && !newPhotos.isEmpty()) {
                    int oldSize = getItemCount();
                    // The first batch goes through setPhotos so the list is created and the grid
                    // starts at the top.
                    if (oldSize == 0) {
                        setPhotos(newPhotos, 0, 0);
                    } else {
                        photos.addAll(newPhotos);
                        // Example: 100 items plus 20 new notifies an insertion of 20 starting at
                        // position 100.
                        notifyItemRangeInserted(oldSize, getItemCount() - oldSize);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Chooses the binder by the holder's view type, which matches the type getItemViewType
            // gave this position.
            if (holder.getItemViewType() == 1) {
                bindNativeAd((NativeAdViewHolder) holder, position);
            } else {
                bindPhoto((PhotoViewHolder) holder, position);
            }
        }

        public final void bindNativeAd(NativeAdViewHolder holder, int position) {
            try {
                // Clears any ad view left from a recycled row before binding.
                holder.adContainer.removeAllViews();
                ImageItem item = getPhoto(position);
                final int currentPosition = item.bannerIndex;
                // lastAdPosition is updated before getAd, so each ad bind compares against the
                // bannerIndex bound just before it.
                final boolean changeAd = activity.isWithinLimit(lastAdPosition, currentPosition);
                lastAdPosition = currentPosition;
                NativeAd2 nativeAd = activity.getAd(0, currentPosition, changeAd);
                if (nativeAd != null) {
                    View adView = nativeAd.createView(activity);
                    if (adView != null) {
                        holder.holderNative.setVisibility(View.GONE);
                        holder.adContainer.addView(adView);

                        // With an ad view shown, a previously consumed ad clears the pending
                        // position and a fresh one marks this position as pending; the ad is
                        // consumed in either case.
                        if (nativeAd.isConsumed()) {
                            pendingRefreshPosition = -1;
                        } else {
                            pendingRefreshPosition = position;
                        }
                        nativeAd.consume();
                    } else {
                        // Without an ad or an ad view the placeholder is shown and the position
                        // stays pending, so refreshPendingAd can rebind it later.
                        holder.holderNative.setVisibility(View.VISIBLE);
                        pendingRefreshPosition = position;
                    }
                } else {
                    holder.holderNative.setVisibility(View.VISIBLE);
                    pendingRefreshPosition = position;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public final void bindPhoto(PhotoViewHolder holder, int position) {
            ImageItem item = getPhoto(position);
            // The image is requested at imageSize, half the screen width; the favorite button is
            // selected only when isFav is exactly 1.
            ImageLoader.load(holder.photoImage, item.url, imageSize);
            holder.favButton.setSelected(item.isFav == 1);
        }

        @Override
        public int getItemViewType(int position) {
            // Any failure, such as an out-of-range position, makes the item a photo.
            int adInt = 0;
            try {
                ImageItem item = getPhoto(position);
                if (item.isBanner) {
                    adInt = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return adInt;
        }

        @Override
        public int getItemCount() {
            return photos == null ? 0 : photos.size();
        }

        public ImageItem getPhoto(int position) {
            // Throws on a null list or an out-of-range position; callers wrap it in a try.
            return photos.get(position);
        }

        public void refreshPendingPosition() {
            try {
                if (pendingRefreshPosition == -1) {
                    return;
                }

                // A pending position is rebound only while it is on screen and otherwise kept.
                // Example: first visible 20 with 6 children rebinds 24 but keeps 40 pending.
                int firstPosition = ((GridLayoutManager) photoRecycler.getLayoutManager())
                        .findFirstVisibleItemPosition();
                int childCount = photoRecycler.getChildCount();
                // check if pendingRefreshPosition is in Visible Range
                if ((pendingRefreshPosition >= firstPosition)
                        && pendingRefreshPosition < (firstPosition + childCount)) {
                    notifyItemChanged(pendingRefreshPosition);
                    // reset pendingRefreshPosition
                    pendingRefreshPosition = -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setPhotos(ArrayList<ImageItem> photos, int position, int offset) {
            try {
                // Keeps a copy, so later changes to the caller's list do not reach the grid; the
                // parameter hides the field of the same name here.
                this.photos = new ArrayList<>(photos);
                pendingRefreshPosition = -1;
                notifyDataSetChanged();
                // A position at or past the new count scrolls to the top. Example: 100 items with
                // position 150 goes to 0.
                if (position < getItemCount()) {
                    // A non-zero offset restores the exact pixel position at once; a bare position
                    // is scrolled to after 50 ms so the new data has been laid out first.
                    if (offset != 0) {
                        ((GridLayoutManager) photoRecycler.getLayoutManager())
                                .scrollToPositionWithOffset(position, offset);
                    } else if (position > 0) {
                        final int finalPosition = position;
                        photoRecycler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    photoRecycler.scrollToPosition(finalPosition);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 50);
                    } else {
                        photoRecycler.scrollToPosition(0);
                    }
                } else {
                    photoRecycler.scrollToPosition(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public final void clearPhotoList() {
            try {
                // Leaves an empty list rather than null, so later addPhotos and insertPhotos calls
                // take their first-batch path.
                photos = new ArrayList<>();
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Lists album names for the drop-down; the row position is used as the album index by the item
     * click listener in initAlbumList.
     */
    public class AlbumListAdapter extends BaseAdapter {
        public ArrayList<Album> albumItems;

        public AlbumListAdapter(ArrayList<Album> items) {
            albumItems = items;
        }

        @Override
        public int getCount() {
            // A null list reads as empty.
            return albumItems != null ? albumItems.size() : 0;
        }

        @Override
        public Album getItem(int position) {
            return albumItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are the position plus one, so ids start at 1 and follow the row order.
            return position + 1;
        }

        public void setAlbumItems(ArrayList<Album> sources) {
            // Copies the sources, so later changes to the activity's list reach the drop-down only
            // through another setAlbumItems call.
            albumItems = new ArrayList<>(sources);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            // Reuses the recycled row when given one and inflates only when there is none.
            if (itemView == null) {
                itemView = LayoutInflater.from(activity)
                        .inflate(R.layout.item_list_rcm_photo, parent, false);
            }
            Album album = getItem(position);

            // The row layout must contain a TextView with the framework id text1, which gets the
            // album name.
            TextView titleView = (TextView) itemView.findViewById(android.R.id.text1);
            titleView.setText(album.name);
            return itemView;
        }
    }
}
