/*
 * Hosts a three-tab ViewPager of photos, videos and settings, and uses its arguments to decide how
 * to restore the photo and video lists: from a saved bundle, from a photo position to return to,
 * or from a serialized HomeState. Each static factory puts one argument key. onViewCreated reads
 * the first matching key, builds the pages and then removes that key. saveInstanceState and
 * currentHomeState record the pager page and list positions in the two forms the factories accept.
 * The remaining public methods pass host events on to the child pages and catch and print any
 * exception.
 */
package apps.bkgonline;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment {
    public ListStateProvider photoFragment;
    public ListStateProvider videoFragment;
    public SettingsPanel settingsFragment;
    public ViewPager pager;

    /**
     * Pages and titles are kept in parallel lists that are filled only through setPages. A
     * position past the end of the titles list gets an empty title.
     */
    public class HomePagerAdapter extends FragmentPagerAdapter {
        public List<BaseFragment> pageFragments = new ArrayList<>();
        public List<String> pageTitles = new ArrayList<>();

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if(pageTitles == null || pageTitles.size() <= position){
                return "";
            }else{
                return pageTitles.get(position);
            }
        }

        @Override
        public Fragment getItem(int position) {
            return pageFragments.get(position);
        }

        /**
         * Adds to the existing lists rather than replacing them. onViewCreated creates a new
         * adapter for each view, so its call always starts from empty lists.
         */
        public void setPages(List<BaseFragment> pages, List<String> titles)
        {
            try
            {
                pageTitles.addAll(titles);
                pageFragments.addAll(pages);
                notifyDataSetChanged();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // always treat pages as changed so they are recreated
            return POSITION_NONE;
        }
    }

    /**
     * A null state leaves the arguments unset, and onViewCreated then builds default lists on page
     * 0.
     */
    public static HomeFragment newInstanceWithState(HomeState homeState) {
        HomeFragment fragment = new HomeFragment();
        if(homeState != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("EXTRA_HOME_INSTANCE_STATE", homeState);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    /**
     * The index goes into its own nested bundle under EXTRA_BACK_TO_LIST_PHOTO. onViewCreated
     * reads it back as extraCurrentPosition and uses 0 if that bundle is missing.
     */
    public static HomeFragment newInstanceAtPhoto(int index) {
        HomeFragment fragment = new HomeFragment();
        Bundle bundle = new Bundle();
        Bundle bundleToList = new Bundle();
        bundleToList.putInt("extraCurrentPosition", index);
        bundle.putBundle("EXTRA_BACK_TO_LIST_PHOTO", bundleToList);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Wraps the bundle that saveInstanceState produces. A null bundle leaves the arguments unset.
     */
    public static HomeFragment newInstanceFromBundle(Bundle savedInstanceState) {
        HomeFragment fragment = new HomeFragment();
        if(savedInstanceState != null){
            Bundle bundle = new Bundle();
            bundle.putBundle("EXTRA_SAVE_INSTANCE_STATE", savedInstanceState);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public int getPageType() {
        return 0;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_home;
    }

    @Override
    public String getScreenName() {
        return "Home";
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        pager = view.findViewById(R.id.vPager);

        final HomePagerAdapter pagerAdapter = new HomePagerAdapter(getChildFragmentManager());

        // A limit of 3 pages on each side covers all three tabs, so none of the pages is destroyed
        // while the user swipes.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(pagerAdapter);
        // The tabs are linked while the adapter is still empty; they are filled once setPages
        // calls notifyDataSetChanged.
        tabLayout.setupWithViewPager(pager);

        final List<BaseFragment> pages = new ArrayList<>();
        final List<String> titles = new ArrayList<>();

        // The page to show once the pages are set. It stays 0 unless a saved bundle or a HomeState
        // supplies a value.
        int currentPage = 0;
        if(getArguments() != null) {
            if(getArguments().containsKey("EXTRA_SAVE_INSTANCE_STATE")){
                Bundle bundle = getArguments().getBundle("EXTRA_SAVE_INSTANCE_STATE");
                int savedPage = bundle == null?0:bundle.getInt("extra_current_page");
                // Only values from 0 to 2 are accepted, one for each tab. For example, a saved 5
                // leaves currentPage at 0.
                if(savedPage <= 2 && savedPage >= 0)currentPage = savedPage;
                photoFragment = ListPhotoFragment.newInstance(bundle==null?null:bundle.getBundle("EXTRA_LIST_PHOTO"));
                videoFragment = RecommendFragment.newInstance(bundle==null?null:bundle.getBundle("data_video_rcm"));
                // The consumed key is removed, so a later onViewCreated on this fragment finds
                // none of the three keys and builds default lists on page 0.
                getArguments().remove("EXTRA_SAVE_INSTANCE_STATE");
            }else  if(getArguments().containsKey("EXTRA_BACK_TO_LIST_PHOTO")){
                int positon = 0;
                Bundle bundle = getArguments().getBundle("EXTRA_BACK_TO_LIST_PHOTO");
                if(bundle != null)
                    positon = bundle.getInt("extraCurrentPosition", 0);
                photoFragment = ListPhotoFragment.newInstanceAtPosition(positon);
                videoFragment = RecommendFragment.newInstance(0);
                getArguments().remove("EXTRA_BACK_TO_LIST_PHOTO");
            }else if(getArguments().containsKey("EXTRA_HOME_INSTANCE_STATE")){
                HomeState homeState = (HomeState) getArguments().getSerializable("EXTRA_HOME_INSTANCE_STATE");
                if(homeState != null){
                    currentPage = homeState.page;
                    photoFragment = ListPhotoFragment.newInstanceAtPositionOffset(
                                       homeState.photoPosition, homeState.photoOffset);
                    videoFragment = RecommendFragment.newInstance(homeState.videoPosition, homeState.videoOffset);
                }else{
                    photoFragment = ListPhotoFragment.newInstance(null);
                    videoFragment = RecommendFragment.newInstance(0);
                }
                getArguments().remove("EXTRA_HOME_INSTANCE_STATE");
            }else{
                photoFragment = ListPhotoFragment.newInstance(null);
                videoFragment = RecommendFragment.newInstance(0);
            }
        }else{
            photoFragment = ListPhotoFragment.newInstance(null);
            videoFragment = RecommendFragment.newInstance(0);
        }

        // Each list provider is cast to BaseFragment, so the factories must return BaseFragment
        // instances. The order of these adds sets the tab order: photos 0, videos 1, settings 2.
        pages.add((BaseFragment) photoFragment);
        titles.add(getString(R.string.tab_photos));

        pages.add((BaseFragment) videoFragment);
        titles.add(getString(R.string.tab_videos));

        settingsFragment = SettingsFragment.newInstance();

        pages.add((BaseFragment) settingsFragment);
        titles.add(getString(R.string.titleTabSetting));

        pagerAdapter.setPages(pages, titles);
        // This is called after setPages so that the index points to pages that already exist.
        pager.setCurrentItem(currentPage);

        view.findViewById(R.id.btnFavorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // A null mainActivity makes the click do nothing. Otherwise a snapshot from
                    // currentHomeState is passed on.
                    if(mainActivity == null)return;
                    mainActivity.showHomeWithRecommend(currentHomeState());
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });

        view.findViewById(R.id.btnDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    if(mainActivity == null)return;
                    mainActivity.showWallpaperSet(currentHomeState());
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });

        mainActivity.showRateDialog();
    }

    /**
     * Builds the bundle that newInstanceFromBundle expects: the page under extra_current_page and
     * each list's state under EXTRA_LIST_PHOTO and data_video_rcm. Any exception, such as a null
     * pager before the view exists, makes it return null.
     */
    public Bundle saveInstanceState(){
        try{
            Bundle bundle = new Bundle();
            bundle.putInt("extra_current_page", pager.getCurrentItem());
            if(photoFragment!=null)
                bundle.putBundle("EXTRA_LIST_PHOTO", photoFragment.getSavedState());

            if(videoFragment!=null)
                bundle.putBundle("data_video_rcm", videoFragment.getSavedState());

            return bundle;
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * A null list leaves its fields at HomeState's defaults. An exception partway through returns
     * a partly filled state instead of null; for example, a null pager stops the method before any
     * field is set.
     */
    public HomeState currentHomeState(){
        HomeState state = new HomeState();
        try {
            state.page = pager.getCurrentItem();
            if(photoFragment != null){
                state.photoPosition = photoFragment.getFirstVisiblePosition();
                state.photoOffset = photoFragment.getScrollOffset();
            }
            if(videoFragment != null) {
                state.videoPosition = videoFragment.getFirstVisiblePosition();
                state.videoOffset = videoFragment.getScrollOffset();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return state;
    }

    public void onVideoRcmListChanged(){
        try{
            if(videoFragment!=null){
                videoFragment.onHostReady();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void refillEmptyGrids(){
        try {
            if(photoFragment!=null)
                photoFragment.restorePhotos();
            if(videoFragment!=null)
                videoFragment.restorePhotos();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Modes 4 and 0 both refresh the photo list's pending ad, and other modes skip the photo list.
     * The video list's pending ad is refreshed for every mode.
     */
    public void onNativeAdLoaded(int mode){
        try {
            if(mode == 4) {
                if(photoFragment!=null)
                    photoFragment.refreshPendingAd();
            }
            else if (mode == 0) {
                if(photoFragment!=null)
                    photoFragment.refreshPendingAd();
            }
            if(videoFragment!=null)
                videoFragment.refreshPendingAd();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void refreshSettings(){
        try {
            if(settingsFragment!=null)
                settingsFragment.refresh();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Downloads are requested on every resume, but only while the activity is present and
            // not finishing.
            if(mainActivity !=null && !mainActivity.isFinishing()) {
                mainActivity.requestAutoDownload("Home.onResume");
                mainActivity.startVideoDownload("Home.onResume");
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
