/*
 * Shows the photo pager for favourites, with the delete-favourite control visible in place of the
 * add one. Its arguments carry one of three start modes: a saved-state bundle, a bare start
 * position, or an ACTION_CROP bundle. Each may come with a serialized home state. onViewCreated
 * consumes whichever mode is present. If the activity has no images yet, it asks the activity to
 * load recommend photos; otherwise it binds the activity's recommend images to the inherited
 * adapter and pager. Going back hands the current position and the home state to the activity's
 * photo screen.
 */
package apps.bkgonline;

import android.os.Bundle;
import android.view.View;

import td368.apps.bkgonline.activities.MainActivity;

public class FavoriteDetailFragment extends PhotoDetailFragment {

    public FavoriteDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Builds a fresh bundle holding only the home state from the arguments, when present; the
     * result is never null and is empty when there are no arguments.
     */
    @Override
    public Bundle createStateBundle() {

        Bundle savedInstanceState = new Bundle();

        Bundle arguments = getArguments();

        if (arguments != null) {
            if (arguments.containsKey("EXTRA_HOME_INSTANCE_STATE")) {
                savedInstanceState.putSerializable("EXTRA_HOME_INSTANCE_STATE",
                        arguments.getSerializable("EXTRA_HOME_INSTANCE_STATE"));
            }
        }


        return savedInstanceState;
    }

    /**
     * The bundle must be non-null, since containsKey is called on it directly. The home state is
     * lifted to the top level of the arguments, where getHomeState looks for it. It is also
     * removed from the caller's bundle, so the nested ACTION_CROP copy does not hold it a second
     * time.
     */
    public static FavoriteDetailFragment newInstance(Bundle bundle) {
        FavoriteDetailFragment fragment = new FavoriteDetailFragment();

        Bundle args = new Bundle();

        if (bundle.containsKey("EXTRA_HOME_INSTANCE_STATE")) {
            args.putSerializable("EXTRA_HOME_INSTANCE_STATE",
                    bundle.getSerializable("EXTRA_HOME_INSTANCE_STATE"));
            bundle.remove("EXTRA_HOME_INSTANCE_STATE");
        }

        args.putBundle("ACTION_CROP", bundle);
        fragment.setArguments(args);

        return fragment;
    }


    /**
     * A non-null bundle decides everything, and position and homeState are then ignored. Only a
     * null bundle stores position, with homeState added only when it is non-null.
     */
    public static FavoriteDetailFragment newInstanceAt(Bundle bundle, int position, HomeState homeState) {
        FavoriteDetailFragment fragment = new FavoriteDetailFragment();
        if (bundle != null) {

            Bundle args = new Bundle();
            if (bundle.containsKey("EXTRA_HOME_INSTANCE_STATE")) {
                args.putSerializable("EXTRA_HOME_INSTANCE_STATE",
                        bundle.getSerializable("EXTRA_HOME_INSTANCE_STATE"));
                bundle.remove("EXTRA_HOME_INSTANCE_STATE");
            }
            args.putBundle("EXTRA_SAVE_INSTANCE_STATE", bundle);
            fragment.setArguments(args);
        } else {
            Bundle args = new Bundle();
            args.putInt("extraCurrentPosition", position);
            if (homeState != null) {
                args.putSerializable("EXTRA_HOME_INSTANCE_STATE", homeState);
            }
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public boolean hasReachedEnd() {
        return mainActivity.hasMoreRcm;
    }

    /**
     * Runs after the parent's setup, so this add-hidden, delete-shown pairing overrides any
     * visibility applied there.
     */
    @Override
    public void initViews(View view) {
        super.initViews(view);
        View llAddFavorite = view.findViewById(R.id.llAddFavorite);
        llAddFavorite.setVisibility(View.GONE);
        View llDelFavorite = view.findViewById(R.id.llDelFavorite);
        llDelFavorite.setVisibility(View.VISIBLE);
    }


    /**
     * Any exception from the activity's load is printed and swallowed, so paging never fails here.
     */
    @Override
    public void loadMore() {
        try {
            mainActivity.loadRecommendList(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBack() {
        submitResult();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);

        int numPhoto = 0;
        int defaultPosition = 0;
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (getArguments().containsKey("EXTRA_SAVE_INSTANCE_STATE")) {
                Bundle bundle = getArguments().getBundle("EXTRA_SAVE_INSTANCE_STATE");
                if (bundle != null) {
                    restoreState(bundle);

                    numPhoto = bundle.getInt("extraNumPhoto");
                    defaultPosition = bundle.getInt("extraCurrentPosition", 0);
                    // Removing the consumed key stops a later onViewCreated on the same arguments
                    // from restoring this state again; the other two branches also remove their
                    // keys. A missing extraNumPhoto or position reads as 0.
                    getArguments().remove("EXTRA_SAVE_INSTANCE_STATE");
                }

            } else if (getArguments().containsKey("extraCurrentPosition")) {
                defaultPosition = arguments.getInt("extraCurrentPosition");

                getArguments().remove("extraCurrentPosition");

                // Requests 100 photos beyond the start page, so position 30 asks for 130.
                numPhoto = 100 + defaultPosition;
            } else if (getArguments().containsKey("ACTION_CROP")) {

                Bundle bundle = getArguments().getBundle("ACTION_CROP");

                if (bundle != null) {
                    restoreState(bundle);
                    defaultPosition = bundle.getInt("extraCurrentPosition", 0);
                    getArguments().remove("ACTION_CROP");

                    numPhoto = 100 + defaultPosition;
                }

            }

        }

        // With no images yet, loading goes through the activity with a count of at least 100:
        // saved state whose extraNumPhoto is 40 still requests 100. Otherwise the already-loaded
        // recommend list is bound immediately.
        if (mainActivity.getImageCount() <= 0) {

            mainActivity.loadRecommendPhotos(this, Math.max(numPhoto, 100),
                    defaultPosition,
                    true);
        } else {
            adapter.setItems(mainActivity.getRecommendImages());
            viewPager.setAdapter(adapter);
            // Falls back to the first page when the position is not below adapter.getCount().
            if (defaultPosition >= adapter.getCount()) {
                defaultPosition = 0;
            }
            viewPager.setCurrentItem(defaultPosition);
            adapter.handlePageChange(defaultPosition);

            showControls();
        }

    }

    /**
     * Does nothing when the activity reference is null; any failure while switching screens is
     * printed and swallowed, so going back never throws.
     */
    public void submitResult() {
        try {
            MainActivity activity = mainActivity;
            if (activity != null) {
                activity.showPhotoFragment(getCurrentPosition(), getHomeState());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null when the arguments or the key are missing, or when the stored value is null. A
     * value of the wrong type fails the cast, which is caught, so it also returns null.
     */
    public HomeState getHomeState() {

        try {
            if (getArguments() != null && getArguments().containsKey("EXTRA_HOME_INSTANCE_STATE")) {
                HomeState state = (HomeState) getArguments().getSerializable("EXTRA_HOME_INSTANCE_STATE");
                if (state != null) {
                    return state;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getPageType() {
        return 5;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_detail_photo;
    }

    @Override
    public String getScreenName() {
        return "DetailFav";
    }
}
