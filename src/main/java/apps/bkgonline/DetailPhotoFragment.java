/*
 * A full-screen photo viewer that pages through the activity's photo items in a ViewPager. Some
 * pages are native ad pages. Tapping a page toggles the top and bottom bars and the page arrows;
 * the bars and the arrows each hide again after 4 seconds through hideHandler. A slide show adds a
 * placeholder page at index 0 and advances every 4 seconds through autoNextHandler, so saveState,
 * getCurrentPosition and goBack subtract one while that page is present. onViewCreated reads the
 * starting state from the arguments built by either newInstance factory. If the activity has no
 * photos yet, it loads the folder and waits for onFinished.
 */
package apps.bkgonline;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;

import td368.apps.bkgonline.views.CustomViewPager;
import td368.apps.bkgonline.views.ProgressWheel;
import td368.apps.bkgonline.views.TouchImageView;

public class DetailPhotoFragment extends BaseFragment
		implements ViewPager.OnPageChangeListener, View.OnClickListener, DownloadCallback {
	public Animation bottomInAnim;
	public Animation bottomOutAnim;
	public View bottomBar;
	public CustomViewPager pager;
	public View prevButton;
	public View nextButton;
	public View topBar;
	public Animation topOutAnim;
	public Animation topInAnim;
	/**
	 * Posts only autoNextRunnable; cancelAutoNext removes it before each new post, so at most one
	 * slide show step is pending.
	 */
	public Handler autoNextHandler = new Handler();
	public Runnable autoNextRunnable = new Runnable() {
		@Override
		public void run() {
			autoNextPage();
		}
	};
	/**
	 * Holds both hideArrowsRunnable and hideBarsRunnable; cancelArrowsHide and cancelBarsHide each
	 * remove only their own runnable, so the two timers run independently.
	 */
	public Handler hideHandler = new Handler();
	public PhotoPagerAdapter pagerAdapter;
	public boolean slideShowRunning;
	public boolean slideShowPaused;
	public View functionButtons;
	public View slideShowButtons;
	public View slideShowButton;
	public View playPauseButton;
	public PopupWindow transformPopup;
	/**
	 * Holds a view id of a popup menu button, not the stored transform number; applyTransformer
	 * and the popup listener translate between the two.
	 */
	public int selectedTransformId;

	/**
	 * Takes the home state out of the caller's bundle (the caller's bundle is modified) and stores
	 * it at the top level, where getHomeState and saveState look for it. Everything else
	 * travels under ACTION_CROP.
	 */
	public static DetailPhotoFragment newInstance(Bundle data) {
		DetailPhotoFragment f = new DetailPhotoFragment();
		Bundle bundle = new Bundle();
		if (data.containsKey("EXTRA_HOME_INSTANCE_STATE")) {
			bundle.putSerializable("EXTRA_HOME_INSTANCE_STATE", data.getSerializable("EXTRA_HOME_INSTANCE_STATE"));
			data.remove("EXTRA_HOME_INSTANCE_STATE");
		}
		bundle.putBundle("ACTION_CROP", data);
		f.setArguments(bundle);
		return f;
	}

	/**
	 * Like the other factory, this moves the home state out of the caller's saved bundle, which
	 * modifies that bundle. onViewCreated checks EXTRA_SAVE_INSTANCE_STATE first, then
	 * extraCurrentPosition, then ACTION_CROP, so only one of these paths applies.
	 */
	public static DetailPhotoFragment newInstance(Bundle savedInstanceState, int currentPosition, HomeState homeState) {
		DetailPhotoFragment f = new DetailPhotoFragment();
		if (savedInstanceState != null) {
			Bundle args = new Bundle();
			if (savedInstanceState.containsKey("EXTRA_HOME_INSTANCE_STATE")) {
				args.putSerializable("EXTRA_HOME_INSTANCE_STATE",
						savedInstanceState.getSerializable("EXTRA_HOME_INSTANCE_STATE"));
				savedInstanceState.remove("EXTRA_HOME_INSTANCE_STATE");
			}
			args.putBundle("EXTRA_SAVE_INSTANCE_STATE", savedInstanceState);
			f.setArguments(args);
		} else {
			Bundle args2 = new Bundle();
			args2.putInt("extraCurrentPosition", currentPosition);
			if (homeState != null) {
				args2.putSerializable("EXTRA_HOME_INSTANCE_STATE", homeState);
			}
			f.setArguments(args2);
		}
		return f;
	}

	/**
	 * Runs as the callback passed to activity.showAdOnClick in setAsWallpaper. It hands the
	 * current page's file to activity.shareFile. Ad pages and items without a file, such as the
	 * slide show placeholder, are skipped.
	 */
	private void setAsWallpaperFromCurrent() {
		try {
			if (activity == null) return;

			PhotoItem item = pagerAdapter.getItem(pager.getCurrentItem());
			if (item.isAd) return;

			if (item.file != null) {
				activity.shareFile(item.file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the argument is absent, holds null, or reading it throws.
	 */
	public HomeState getHomeState() {
		try {
			if (getArguments() != null && getArguments().containsKey("EXTRA_HOME_INSTANCE_STATE")) {
				HomeState homeState = (HomeState) getArguments().getSerializable("EXTRA_HOME_INSTANCE_STATE");
				if (homeState != null) {
					return homeState;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Clears any queued arrow hide first, so a pending hideArrowsRunnable cannot fire again later;
	 * the arrows become GONE, whereas onPageSelected makes them INVISIBLE.
	 */
	public final void hidePageArrows() {
		try {
			cancelArrowsHide();
			prevButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * stopSlideShow runs before super so the placeholder page is removed and the activity window's
	 * fullscreen and keep-screen-on flags are restored while the views still exist.
	 */
	@Override
	public void onDestroyView() {
		if (transformPopup != null) {
			if (transformPopup.isShowing()) {
				transformPopup.dismiss();
				transformPopup = null;
			}
		}

		if (slideShowRunning) {
			stopSlideShow();
		}

		super.onDestroyView();
	}

	/**
	 * Called by hideBarsRunnable and by a tap while the bar is shown. It cancels the pending bars
	 * hide and always hides the bottom bar together with the top bar.
	 */
	public final void hideTopBar() {
		try {
			cancelBarsHide();
			topBar.startAnimation(topOutAnim);
			topBar.setVisibility(View.GONE);
			hideBottomBar();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the stored transform number, defaulting to 6, and maps 0..6 to the popup buttons in
	 * the same order that the popup listener maps them back. Both switches must change together. A
	 * stored value outside 0..6 leaves selectedTransformId unchanged.
	 */
	public final void applyTransformer() {
		int transformationId = activity.getIntPref("pref_transform_id", 6);
		pager.setPresetTransformer(transformationId);

		switch (transformationId) {
			case 0:
				selectedTransformId = R.id.btnDefault;
				break;
			case 1:
				selectedTransformId = R.id.btnAccordion;
				break;
			case 2:
				selectedTransformId = R.id.btnDepthPage;
				break;
			case 3:
				selectedTransformId = R.id.btnFlipHorizontal;
				break;
			case 4:
				selectedTransformId = R.id.btnFlipPage;
				break;
			case 5:
				selectedTransformId = R.id.btnTablet;
				break;
			case 6:
				selectedTransformId = R.id.btnZoomOut;
				break;
		}
	}

	/**
	 * Unlike showBottomBar, this plays the out animation even when the bar is already hidden.
	 */
	public final void hideBottomBar() {
		try {
			bottomBar.startAnimation(bottomOutAnim);
			bottomBar.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks isShown so that repeated showControls calls do not restart the in animation on a
	 * visible bar.
	 */
	public final void showBottomBar() {
		try {
			if (!bottomBar.isShown()) {
				bottomBar.setVisibility(View.VISIBLE);
				bottomBar.startAnimation(bottomInAnim);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The views must be looked up before showFunctionButtons and applyTransformer, which use them.
	 * The favorite and download rows are always hidden on this screen.
	 */
	public void initViews(View view) {
		functionButtons = view.findViewById(R.id.llContent_btnFunction);
		slideShowButtons = view.findViewById(R.id.llContent_btnSlideShow);
		slideShowButton = view.findViewById(R.id.detail_photo_btnSlideShow);
		playPauseButton = view.findViewById(R.id.btnPlayPause);

		topOutAnim = AnimationUtils.loadAnimation(activity, R.anim.top_out);
		topInAnim = AnimationUtils.loadAnimation(activity, R.anim.top_in);

		bottomInAnim = AnimationUtils.loadAnimation(activity, R.anim.bottom_in);
		bottomOutAnim = AnimationUtils.loadAnimation(activity, R.anim.bottom_out);

		pager = (CustomViewPager) view.findViewById(R.id.pager);

		nextButton = view.findViewById(R.id.detail_photo_btnNext);
		prevButton = view.findViewById(R.id.detail_photo_btnPrevious);
		topBar = view.findViewById(R.id.detail_photo_rlBarTop);
		bottomBar = view.findViewById(R.id.detail_photo_llNativeBottom);

		showFunctionButtons(true);

		pagerAdapter = new PhotoPagerAdapter(activity);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		applyTransformer();

		view.findViewById(R.id.llSetWallPaper).setOnClickListener(this);
		view.findViewById(R.id.detail_photo_btnBack).setOnClickListener(this);
		view.findViewById(R.id.detail_photo_btnTransformer).setOnClickListener(this);

		nextButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		slideShowButton.setOnClickListener(this);

		playPauseButton.setOnClickListener(this);
		view.findViewById(R.id.btnStop).setOnClickListener(this);

		view.findViewById(R.id.llAddFavorite).setVisibility(View.GONE);
		view.findViewById(R.id.llDownload).setVisibility(View.GONE);
	}

	/**
	 * Returns without rescheduling when the show is paused or the activity is paused, which ends
	 * the chain of posts; togglePause and resumeSlideShow start it again. Scroll duration factor 4
	 * slows the page slide, and onPageSelected sets it back to 1. Example: with a placeholder and
	 * four photos (count 5), moving from index 4 goes to index 1.
	 */
	public final void autoNextPage() {
		try {
			if (slideShowPaused || activity.isPaused) return;

			cancelAutoNext();

			pager.setScrollDurationFactor(4);

			// Wrap around to the first real photo; index 0 is the slide show placeholder
			if (pager.getCurrentItem() == pagerAdapter.getCount() - 1) {
				pager.setCurrentItem(1);
			} else {
				pager.setCurrentItem(pager.getCurrentItem() + 1, true);
			}

			scheduleAutoNext();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops at the last page instead of wrapping. showArrows gets the target index, so the arrows
	 * match the destination before the scroll finishes.
	 */
	public final void nextPage() {
		try {
			pager.setScrollDurationFactor(4);

			int currentItem = pager.getCurrentItem();
			if (currentItem < pagerAdapter.getCount() - 1) {
				int newItem = currentItem + 1;
				showArrows(newItem);
				pager.setCurrentItem(newItem, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void previousPage() {
		try {
			pager.setScrollDurationFactor(4);

			int currentItem = pager.getCurrentItem();
			if (currentItem > 0) {
				int newItem = currentItem - 1;
				showArrows(newItem);
				pager.setCurrentItem(newItem, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * setPaused(false) deselects the play/pause button when pausing, and resumeSlideShow selects
	 * it again, so "selected" means playing.
	 */
	public final void togglePause() {
		try {
			slideShowPaused = !slideShowPaused;

			if (slideShowPaused) {
				cancelAutoNext();
				setPaused(false);
			} else {
				resumeSlideShow();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Runnable hideArrowsRunnable = new Runnable() {
		@Override
		public void run() {
			hidePageArrows();
		}
	};

	/**
	 * Marks a playing slide show as paused. onResume resumes any running show that is paused when
	 * the fragment resumes, including one marked here.
	 */
	@Override
	public void onPause() {
		super.onPause();
		cancelAutoNext();

		if (slideShowRunning && !slideShowPaused) {
			slideShowPaused = true;
			setPaused(false);
		}
	}

	/**
	 * Uses the same keys that saveState writes; missing keys mean no slide show and not paused.
	 */
	public void restoreState(Bundle savedState) {
		slideShowRunning = savedState.getBoolean("isRunningSlideShow", false);
		slideShowPaused = savedState.getBoolean("isPausingSlideShow", false);
	}

	/**
	 * Cancels before scheduling so that a resume while a step is already queued does not leave two
	 * steps pending.
	 */
	public final void resumeSlideShow() {
		try {
			setPaused(true);
			cancelAutoNext();

			scheduleAutoNext();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void scheduleAutoNext() {
		try {
			if (autoNextHandler != null) {
				autoNextHandler.postDelayed(autoNextRunnable, 4000L);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The action runs only through the activity's showAdOnClick callback. The analytics label is
	 * the screen name followed by SetAsWP.
	 */
	public final void setAsWallpaper() {
		try {
			if (activity == null) return;

			activity.showAdOnClick(this::setAsWallpaperFromCurrent);

			Analytics.logEvent(new AnalyticsEvent("Actions", getScreenName() + "SetAsWP"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBack() {
		goBack();
	}

	/**
	 * A pageIndex of -1 means the current page. The previous arrow shows for any index above 0,
	 * and the next arrow for any index below the last. Example: count 3 and index 2 gives previous
	 * visible and next gone. Each call re-arms the 4-second hide.
	 */
	public final void showArrows(int pageIndex) {
		try {
			cancelArrowsHide();

			if (pageIndex == -1) {
				pageIndex = pager.getCurrentItem();
			}

			if (pageIndex > 0) {
				if (!prevButton.isShown()) {
					prevButton.setVisibility(View.VISIBLE);
				}
			} else {
				if (prevButton.isShown()) {
					prevButton.setVisibility(View.GONE);
				}
			}

			if (pageIndex < pagerAdapter.getCount() - 1) {
				if (!nextButton.isShown()) {
					nextButton.setVisibility(View.VISIBLE);
				}
			} else {
				if (nextButton.isShown()) {
					nextButton.setVisibility(View.GONE);
				}
			}

			if (hideHandler != null) {
				hideHandler.postDelayed(hideArrowsRunnable, 4000L);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * togglePause flips slideShowPaused back to false and reschedules the next page.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (slideShowRunning && slideShowPaused) {
			togglePause();
		}
	}

	/**
	 * The two button groups are mutually exclusive. Showing the slide show group also marks
	 * play/pause as selected, which means playing.
	 */
	public final void showFunctionButtons(boolean shouldShow) {
		try {
			if (shouldShow) {
				functionButtons.setVisibility(View.VISIBLE);
				slideShowButtons.setVisibility(View.GONE);
			} else {
				functionButtons.setVisibility(View.GONE);
				slideShowButtons.setVisibility(View.VISIBLE);

				playPauseButton.setSelected(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * The popup and its listener are built once and reused on later calls. Only the previously
	 * selected button is deselected, so exactly one button stays marked each time the popup is
	 * shown.
	 */
	public final void showTransformMenu(View anchorView) {
		if (transformPopup == null) {
			transformPopup = new PopupWindow(activity);
			View view = LayoutInflater.from(activity).inflate(R.layout.popup_menu, null);

			transformPopup.setContentView(view);
			transformPopup.setWidth(getResources().getDimensionPixelSize(R.dimen.popup_menu_w));
			transformPopup.setHeight(getResources().getDimensionPixelSize(R.dimen.popup_menu_h));

			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					int newPageTransformId = 0;
					String pageTransformerName = null;

					switch (view.getId()) {
						case R.id.btnDefault:
							pageTransformerName = "Default";
							newPageTransformId = 0;
							break;
						case R.id.btnAccordion:
							pageTransformerName = "Accordion";
							newPageTransformId = 1;
							break;
						case R.id.btnDepthPage:
							pageTransformerName = "DepthPage";
							newPageTransformId = 2;
							break;
						case R.id.btnFlipHorizontal:
							pageTransformerName = "FlipHorizontal";
							newPageTransformId = 3;
							break;
						case R.id.btnFlipPage:
							pageTransformerName = "FlipPage";
							newPageTransformId = 4;
							break;
						case R.id.btnTablet:
							pageTransformerName = "Tablet";
							newPageTransformId = 5;
							break;
						case R.id.btnZoomOut:
							pageTransformerName = "ZoomOut";
							newPageTransformId = 6;
							break;
					}

					// Choosing the already selected button only dismisses the popup; the
					// preference, pager and analytics change only for a new choice.
					if (selectedTransformId != view.getId()) {
						transformPopup.getContentView()
								.findViewById(selectedTransformId).setSelected(false);
						view.setSelected(true);

						selectedTransformId = view.getId();
						activity.putIntPref("pref_transform_id", newPageTransformId);
						pager.setPresetTransformer(newPageTransformId);

						Analytics.logEvent(new AnalyticsEvent("Actions", "Transform"
								+ pageTransformerName));
					}

					transformPopup.dismiss();
				}
			};

			view.findViewById(R.id.btnAccordion).setOnClickListener(listener);
			view.findViewById(R.id.btnDepthPage).setOnClickListener(listener);
			view.findViewById(R.id.btnFlipHorizontal).setOnClickListener(listener);
			view.findViewById(R.id.btnFlipPage).setOnClickListener(listener);
			view.findViewById(R.id.btnTablet).setOnClickListener(listener);
			view.findViewById(R.id.btnZoomOut).setOnClickListener(listener);
			view.findViewById(R.id.btnDefault).setOnClickListener(listener);

			transformPopup.setOutsideTouchable(true);
		}
		transformPopup.getContentView().findViewById(selectedTransformId).setSelected(true);
		transformPopup.showAsDropDown(anchorView);
	}

	/**
	 * The bars hide timer is cancelled and posted again, so each tap restarts the full 4 seconds.
	 * showArrows posts its own separate arrow hide.
	 */
	public void showControls() {
		try {
			// A slideshow restored from a saved state has no empty first page yet: it starts again
			// here, once the pages are bound.
			if (slideShowRunning && !pagerAdapter.hasEmptyItem()) { slideShowRunning = false; startSlideShow(); }
			cancelBarsHide();

			if (!topBar.isShown()) {
				topBar.setVisibility(View.VISIBLE);
				topBar.startAnimation(topInAnim);
			}

			showBottomBar();

			showArrows(-1);

			if (hideHandler != null) {
				hideHandler.postDelayed(hideBarsRunnable, 4000L);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * slideShowRunning must be true before applyFullScreen so that the fullscreen branch is taken.
	 * Inserting the placeholder at index 0 shifts every photo up by one, so current+1 keeps the
	 * same photo on screen. Example: photo at 3 becomes 4. Setting the adapter again rebuilds the
	 * pages.
	 */
	public final void startSlideShow() {
		try {
			cancelAutoNext();
			slideShowRunning = true;

			applyFullScreen();

			// An empty placeholder page is put in front while the slide show runs
			pagerAdapter.addEmptyItem();

			int current = pager.getCurrentItem();
			int nextCurrent = current + 1;

			pager.setAdapter(pagerAdapter);
			pager.setCurrentItem(nextCurrent, false);

			scheduleAutoNext();

			Analytics.logEvent(new AnalyticsEvent("Actions", getScreenName() + "SlideShow"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each argument key is removed after it is read. If the view is created again with the same
	 * arguments, none of these keys remain and the viewer starts at position 0. restoreState may
	 * set slideShowRunning, which showControls acts on.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initViews(view);

		int currentPosition = 0;
		if (getArguments() != null) {
			if (getArguments().containsKey("EXTRA_SAVE_INSTANCE_STATE")) {
				Bundle saveInstance = getArguments().getBundle("EXTRA_SAVE_INSTANCE_STATE");
				if (saveInstance != null) {
					restoreState(saveInstance);

					currentPosition = saveInstance.getInt("extraCurrentPosition", 0);
					getArguments().remove("EXTRA_SAVE_INSTANCE_STATE");
				}
			} else if (getArguments().containsKey("extraCurrentPosition")) {
				currentPosition = getArguments().getInt("extraCurrentPosition");
				getArguments().remove("extraCurrentPosition");
			} else if (getArguments().containsKey("ACTION_CROP")) {
				Bundle actionCropParams = getArguments().getBundle("ACTION_CROP");
				if (actionCropParams != null) {
					restoreState(actionCropParams);

					currentPosition = actionCropParams.getInt("extraCurrentPosition", 0);
					getArguments().remove("ACTION_CROP");
				}
			}
		}

		// The position is clamped to the photo list. Example: a saved position of 9 with 5 photos
		// opens index 4. handlePageSelected is called directly because setCurrentItem does not
		// deliver onPageSelected for this first page.
		int photoCount = activity.getPhotoCount();
		if (photoCount > 0) {
			int position = Math.min(currentPosition, photoCount - 1);
			pagerAdapter.setItems(activity.getPhotoItems());
			pager.setAdapter(pagerAdapter);
			pager.setCurrentItem(position);
			pagerAdapter.handlePageSelected(position);
			showControls();
		} else {
			// With no photos yet, the folder is loaded and onFinished fills the pager later.
			activity.loadPhotoFolder(this, false);
		}
	}

	/**
	 * Removing the placeholder shifts photos down by one, so current-1 keeps the same photo.
	 * Example: index 1 becomes 0. applyFullScreen runs after slideShowRunning is false, so it
	 * restores the normal window flags and buttons.
	 */
	public final void stopSlideShow() {
		try {
			cancelAutoNext();
			slideShowRunning = false;

			pagerAdapter.removeEmptyItem();

			int current = pager.getCurrentItem();
			int prevCurrent = current - 1;

			pager.setAdapter(pagerAdapter);
			pager.setCurrentItem(prevCurrent, false);

			applyFullScreen();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Entering clears slideShowPaused and sets fullscreen and keep-screen-on. Leaving reverses
	 * each flag. requestLayout lets the pager re-measure after the window change.
	 */
	public final void applyFullScreen() {
		if (slideShowRunning) {
			slideShowButton.setVisibility(View.GONE);
			showFunctionButtons(false);

			slideShowPaused = false;

			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

			pager.requestLayout();
		} else {
			slideShowButton.setVisibility(View.VISIBLE);
			showFunctionButtons(true);

			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			pager.requestLayout();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.detail_photo_btnSlideShow:
				startSlideShow();
				break;
			case R.id.detail_photo_btnBack:
				onBack();
				break;
			case R.id.llSetWallPaper:
				setAsWallpaper();
				break;
			case R.id.btnPlayPause:
				togglePause();
				break;
			case R.id.detail_photo_btnTransformer:
				showTransformMenu(v);
				break;
			case R.id.detail_photo_btnNext:
				nextPage();
				break;
			case R.id.detail_photo_btnPrevious:
				previousPage();
				break;
			case R.id.btnStop:
				stopSlideShow();
				break;
		}
	}

	/**
	 * Runs after loadPhotoFolder finishes. It does nothing if there are still no photos or the
	 * adapter is not yet created, and otherwise starts at the first photo.
	 */
	@Override
	public void onFinished() {
		try {
			if (activity.getPhotoCount() > 0) {
				if (pagerAdapter != null) {
					pagerAdapter.setItems(activity.getPhotoItems());
					pager.setAdapter(pagerAdapter);
					pager.setCurrentItem(0);
					showControls();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Restores the normal scroll speed after the slower arrow or auto navigation. At either end
	 * the corresponding arrow becomes INVISIBLE, and showArrows later shows it again.
	 */
	@Override
	public void onPageSelected(int position) {
		try {
			pager.setScrollDurationFactor(1);

			if (position == 0) {
				prevButton.setVisibility(View.INVISIBLE);
			}

			if (position == pagerAdapter.getCount() - 1) {
				nextButton.setVisibility(View.INVISIBLE);
			}

			pagerAdapter.handlePageSelected(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Passes the position without the placeholder, so the previous screen receives a photo index.
	 */
	public void goBack() {
		try {
			if (activity != null) {
				activity.showDownloadFragment(getCurrentPosition(), getHomeState());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The argument sets the button's selected state directly; callers pass true when playback
	 * resumes and false when it pauses.
	 */
	public final void setPaused(boolean paused) {
		try {
			playPauseButton.setSelected(paused);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void cancelAutoNext() {
		try {
			if (autoNextHandler != null) {
				autoNextHandler.removeCallbacks(autoNextRunnable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void cancelArrowsHide() {
		try {
			if (hideHandler != null) {
				hideHandler.removeCallbacks(hideArrowsRunnable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void cancelBarsHide() {
		try {
			if (hideHandler != null) {
				hideHandler.removeCallbacks(hideBarsRunnable);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Runnable hideBarsRunnable = new Runnable() {

		@Override
		public void run() {
			hideTopBar();
		}
	};

	/**
	 * Attached to every ad page and photo page, so a tap anywhere on a page toggles the controls.
	 */
	public View.OnClickListener centerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				if (topBar.isShown()) {
					hideTopBar();
				} else {
					showControls();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Produces the bundle that the second newInstance factory expects. Example: with the
	 * placeholder present and the pager on 3, it saves 2. It returns null if building the bundle
	 * throws.
	 */
	public Bundle saveState() {
		try {
			Bundle bundle = new Bundle();

			if (getArguments() != null && getArguments().containsKey("EXTRA_HOME_INSTANCE_STATE")) {
				bundle.putSerializable("EXTRA_HOME_INSTANCE_STATE",
						getArguments().getSerializable("EXTRA_HOME_INSTANCE_STATE"));
			}

			bundle.putBoolean("isRunningSlideShow", slideShowRunning);
			bundle.putBoolean("isPausingSlideShow", slideShowPaused);
			if (pager != null) {
				int currentItem;
				if (pagerAdapter != null && pagerAdapter.hasEmptyItem()) {
					currentItem = pager.getCurrentItem() - 1;
				} else {
					currentItem = pager.getCurrentItem();
				}

				bundle.putInt("extraCurrentPosition", currentItem);
			}
			return bundle;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns 0 when the pager does not exist yet or reading it throws; otherwise it applies the
	 * same placeholder adjustment as saveState.
	 */
	public int getCurrentPosition() {
		try {
			if (pager != null) {
				int currentItem;
				if (pagerAdapter != null && pagerAdapter.hasEmptyItem()) {
					currentItem = pager.getCurrentItem() - 1;
				} else {
					currentItem = pager.getCurrentItem();
				}
				return currentItem;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}


	@Override
	public int getPageType() {
		return 8;
	}

	@Override
	public int getLayoutResId() {
		return R.layout.fragment_detail_photo;
	}

	@Override
	public String getScreenName() {
		return "DetailDL";
	}

	@Override
	public boolean isFullScreen() {
		return true;
	}

	/**
	 * Each page view is inflated fresh in instantiateItem and removed in destroyItem. setItems
	 * replaces the list with a copy.
	 */
	public class PhotoPagerAdapter extends PagerAdapter {
		/**
		 * Compared with the next ad page's index through activity.isWithinLimit to decide whether
		 * the ad is reloaded.
		 */
		public int lastNativeAdIndex = -1;
		public NativeAd2 currentNativeAd = null;

		/**
		 * Counts photo page selections toward activity.onNavigateAd. With a limit of 3, counting
		 * from -1 gives 0, 1, 2, 3 and fires on the fourth selection, resets to 0, and then fires
		 * on every third selection. The first page selected in onViewCreated counts.
		 */
		public int slideShowCount = -1;
		public LayoutInflater inflater;
		public ArrayList<PhotoItem> items;

		public PhotoPagerAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			items = new ArrayList<>();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			if (items != null) {
				return items.size();
			}
			return 0;
		}

		/**
		 * Ad pages show the fallback holder when no ad or no ad view is available. For photo
		 * pages, a null file is replaced by a File named "empty" so the loader always receives a
		 * non-null file, and the spinner is passed to the load callback.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PhotoItem item = getItem(position);

			View imageLayout;
			if (item.isAd) {
				imageLayout = inflater.inflate(R.layout.item_native_ad_full_page, container, false);
				imageLayout.setOnClickListener(centerClickListener);

				FrameLayout frameNativeAd = (FrameLayout) imageLayout.findViewById(R.id.frameNativeAd);
				View holderNative = imageLayout.findViewById(R.id.holderNative);

				try {
					frameNativeAd.removeAllViews();

					int newNativeAdIndex = item.adIndex;
					// shouldReload is computed from the previous index before lastNativeAdIndex is
					// overwritten.
					boolean shouldReload = activity.isWithinLimit(lastNativeAdIndex, newNativeAdIndex);
					lastNativeAdIndex = newNativeAdIndex;

					NativeAd2 nativeAd = activity
							.getAd(3, newNativeAdIndex, shouldReload);
					if (nativeAd == null) {
						currentNativeAd = null;
						holderNative.setVisibility(View.VISIBLE);
					} else {
						View view = nativeAd.createView(activity);
						if (view != null) {
							holderNative.setVisibility(View.GONE);
							frameNativeAd.addView(view);
							currentNativeAd = nativeAd;
						} else {
							currentNativeAd = null;
							holderNative.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				imageLayout = inflater.inflate(R.layout.item_pager_detail_photo, container, false);
				final TouchImageView imageView = (TouchImageView) imageLayout.findViewById(R.id.image);
				final ProgressWheel spinner = (ProgressWheel) imageLayout.findViewById(R.id.progress);

				spinner.setVisibility(View.VISIBLE);
				imageView.setOnClickImage(centerClickListener);

				File file = item.file != null ? item.file : new File("empty");
				ImageLoader.load(imageView, file, R.drawable.loading, null, new ImageLoadCallback(spinner));
			}

			container.addView(imageLayout);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		/**
		 * hasEmptyItem recognises this entry because it sits at index 0 with a null file.
		 */
		public void addEmptyItem() {
			try {
				items.add(0, new PhotoItem());
				notifyDataSetChanged();
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
		}

		public PhotoItem getItem(int index) {
			return items.get(index);
		}

		/**
		 * Returns false for an empty list or if the check throws.
		 */
		public boolean hasEmptyItem() {
			try {
				return getCount() > 0 && items.get(0).file == null;
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}

			return false;
		}

		/**
		 * Ad pages cancel the arrow hide, use up a loaded ad, hide the banner and make the
		 * function buttons INVISIBLE. Photo pages bring the function buttons back only when
		 * neither button group is visible, so slide show controls stay in place.
		 */
		public void handlePageSelected(int position) {
			try {
				PhotoItem item = getItem(position);
				if (item.isAd) {
					cancelArrowsHide();

					if (currentNativeAd != null && currentNativeAd.isLoaded()) {
						currentNativeAd.consume();
					}

					activity.hideBannerAd();

					if (functionButtons.isShown()) {
						functionButtons.setVisibility(View.INVISIBLE);
					}
				} else {
					activity.refreshBannerIfNeeded();

					if (!functionButtons.isShown() && !slideShowButtons.isShown()) {
						functionButtons.setVisibility(View.VISIBLE);
					}

					if (activity.getInterstitialLimit() > 0) {
						slideShowCount++;
						if (slideShowCount >= activity.getInterstitialLimit()) {
							slideShowCount = 0;
							activity.onNavigateAd();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Always removes index 0, so callers must only use it while the placeholder is there.
		 */
		public void removeEmptyItem() {
			try {
				items.remove(0);
				notifyDataSetChanged();
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
		}

		public void setItems(ArrayList<PhotoItem> itemList) {
			try {
				// Copies the list so later changes to the caller's list do not alter the pages
				// until setItems is called again.
				items = new ArrayList<>(itemList);
				notifyDataSetChanged();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
