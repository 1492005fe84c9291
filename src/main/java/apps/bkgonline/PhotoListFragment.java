package apps.bkgonline;

import android.os.Bundle;
import android.view.View;

/**
 * The album photo pager (screen code 1): the current album's photos full screen, opened from the
 * Photos tab at the tapped photo. It pages in more of the album near the end, and back returns to
 * the grid at the photo shown.
 */
public class PhotoListFragment extends PhotoDetailFragment {

    /**
     * A non-null bundle (a state saved by getSaveBundle) wins over position, which is an index in
     * the current album's list as the grid shows it.
     */
    public static PhotoListFragment newInstance(Bundle bundle, int position) {
        PhotoListFragment fragment = new PhotoListFragment();
        Bundle args = new Bundle();
        if (bundle != null) {
            args.putBundle("EXTRA_SAVE_INSTANCE_STATE", bundle);
        } else {
            args.putInt("extraCurrentPosition", position);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /** Back from the crop screen with the state this screen handed to it. */
    public static PhotoListFragment restoreInstance(Bundle bundle) {
        return newInstance(bundle, 0);
    }

    @Override
    public Bundle createStateBundle() {
        return new Bundle();
    }

    /** The album's "reached the end" flag, as FavoriteDetailFragment reads hasMoreRcm. */
    @Override
    public boolean hasReachedEnd() {
        return activity.getCurrentPhotoFlag();
    }

    @Override
    public void loadMore() {
        try {
            activity.loadMoreAlbumPhotos(this, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBack() {
        try {
            if (activity != null) {
                activity.showPhotoListFragment(getCurrentPosition());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);

        int position = 0;
        int numPhoto = 0;
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Each consumed key is removed so a recreated view does not restore it again.
            Bundle bundle = arguments.getBundle("EXTRA_SAVE_INSTANCE_STATE");
            if (bundle != null) {
                restoreState(bundle);
                position = bundle.getInt("extraCurrentPosition", 0);
                numPhoto = bundle.getInt("extraNumPhoto");
                arguments.remove("EXTRA_SAVE_INSTANCE_STATE");
            } else if (arguments.containsKey("extraCurrentPosition")) {
                position = arguments.getInt("extraCurrentPosition");
                arguments.remove("extraCurrentPosition");
            }
        }

        if (activity.getPhotoCountForCurrent() <= 0) {
            // Enough rows to reach the position, and at least 100.
            activity.loadAlbumPhotos(this, null, Math.max(numPhoto, 100 + position), position, 0, true);
        } else {
            adapter.setItems(activity.getCurrentAlbumPhotos());
            viewPager.setAdapter(adapter);
            if (position >= adapter.getCount()) {
                position = 0;
            }
            viewPager.setCurrentItem(position);
            adapter.handlePageChange(position);
            showControls();
        }
    }

    @Override
    public int getPageType() {
        return 1;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_detail_photo;
    }

    @Override
    public String getScreenName() {
        return "Detail";
    }
}
