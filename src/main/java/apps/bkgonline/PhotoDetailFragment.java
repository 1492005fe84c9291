/*
 * A full-screen photo pager screen: a ViewPager shows photo pages and native-ad pages, with top
 * and bottom bars and Previous/Next arrows that hide themselves four seconds after showControls. A
 * slideshow mode moves forward one page every four seconds through autoAdvanceHandler. While the
 * slideshow runs, an empty placeholder item sits at index 0, so pager positions are one higher
 * than list positions. Paging near the end asks subclasses for more items through the abstract
 * hasReachedEnd and loadMore, and the loader callbacks append the results. initViews must run
 * before any other method, since every other method uses the views, animations and adapter it
 * assigns.
 */
package apps.bkgonline;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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

import java.util.ArrayList;

import td368.apps.bkgonline.views.CustomViewPager;
import td368.apps.bkgonline.views.ProgressWheel;
import td368.apps.bkgonline.views.TouchImageView;

public abstract class PhotoDetailFragment extends BaseFragment implements
        ViewPager.OnPageChangeListener, View.OnClickListener, PhotoLoaderCallback {

  public CustomViewPager viewPager;
  public PhotoPagerAdapter adapter;
  public View nextButton, previousButton, topBar, bottomBar;
  public View functionPanel, playPauseButton, slideShowPanel, detailSlideShowButton;

  public Animation topInAnimation, topOutAnimation, bottomInAnimation, bottomOutAnimation;

  public PopupWindow transformPopup;

  /**
   * View id of the transformer popup button that matches the active page transformer.
   * applyTransformer sets it, and the popup listener moves the selected state from this button to
   * the tapped one.
   */
  public int selectedTransformId;

  /**
   * True from startSlideShow until stopSlideShow, and restored by restoreState. showControls and
   * onDestroyView read it to decide whether to restart or stop the slideshow.
   */
  public boolean slideShowRunning;
  /**
   * Cleared by updateSlideShowUi whenever a slideshow starts, and flipped by togglePlayPause.
   * onPause sets it so that onResume resumes the slideshow.
   */
  public boolean slideShowPaused;

  /**
   * Every place that posts autoAdvanceRunnable first removes it, so at most one advance is pending
   * at a time.
   */
  public Handler autoAdvanceHandler = new Handler();

  /**
   * Each run calls autoAdvance, which posts this runnable again, so the slideshow keeps going
   * until something cancels it or pauses it.
   */
  public Runnable autoAdvanceRunnable = new Runnable() {
    @Override
    public void run() {
      autoAdvance();
    }
  };

  public Handler hideHandler = new Handler();

  /**
   * Hides only the Previous and Next arrows. hideBarsRunnable hides the top and bottom bars. Both
   * share hideHandler but are cancelled separately.
   */
  public Runnable hideControlsRunnable = new Runnable() {
    @Override
    public void run() {
      hideNavigation();
    }
  };

  public Runnable hideBarsRunnable = new Runnable() {
    @Override
    public void run() {
      hideBars();
    }
  };

  /**
   * Set when loadMore is requested and cleared by onPageLoaded or setLoading(false). While it is
   * true, onPageSelected skips the load check, so only one request is in flight at a time.
   */
  public boolean loadingMore;

  public abstract boolean hasReachedEnd();

  public abstract void loadMore();

  /**
   * The tap handler for every page. It uses topBar.isShown() as the visible state: when the bars
   * are shown it hides them, otherwise showControls brings back the bars and arrows and restarts
   * both hide timers.
   */
  public View.OnClickListener toggleClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      try {
        if (topBar.isShown()) {
          hideBars();
        }
        else {
          showControls();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  public void initViews(View v) {
    functionPanel = v.findViewById(R.id.llContent_btnFunction);
    slideShowPanel = v.findViewById(R.id.llContent_btnSlideShow);
    detailSlideShowButton = v.findViewById(R.id.detail_photo_btnSlideShow);
    playPauseButton = v.findViewById(R.id.btnPlayPause);
    
    topOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.top_out);
    topInAnimation = AnimationUtils.loadAnimation(activity, R.anim.top_in);
    bottomInAnimation = AnimationUtils.loadAnimation(activity, R.anim.bottom_in);
    bottomOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.bottom_out);

    viewPager = (CustomViewPager) v.findViewById(R.id.pager);
    nextButton = v.findViewById(R.id.detail_photo_btnNext);
    previousButton = v.findViewById(R.id.detail_photo_btnPrevious);
    topBar = v.findViewById(R.id.detail_photo_rlBarTop);
    bottomBar = v.findViewById(R.id.detail_photo_llNativeBottom);
    // Starts in normal mode, with the function panel shown and the slideshow panel gone.
    setControlsVisible(true);
    adapter = new PhotoPagerAdapter(activity);
    viewPager.setAdapter(adapter);
    viewPager.setOnPageChangeListener(this);
    // Has to come after viewPager is assigned, because it sets the transformer on the pager.
    applyTransformer();

    v.findViewById(R.id.llSetWallPaper).setOnClickListener(this);
    v.findViewById(R.id.detail_photo_btnBack).setOnClickListener(this);
    v.findViewById(R.id.detail_photo_btnTransformer).setOnClickListener(this);
    v.findViewById(R.id.llAddFavorite).setOnClickListener(this);
    v.findViewById(R.id.llDelFavorite).setOnClickListener(this);
    v.findViewById(R.id.llDownload).setOnClickListener(this);

    nextButton.setOnClickListener(this);
    previousButton.setOnClickListener(this);
    detailSlideShowButton.setOnClickListener(this);
    playPauseButton.setOnClickListener(this);
    v.findViewById(R.id.btnStop).setOnClickListener(this);
  }

  /**
   * Reads the stored transformer number, which defaults to 6 and maps to the zoom-out button. It
   * applies that number to the pager, then maps it back to its popup button id. The numbers 0 to 6
   * must match the ones the popup listener in preparePopupWindow writes.
   */
  public final void applyTransformer() {
    int transformerId = activity.getIntPref("pref_transform_id", 6);
    viewPager.setPresetTransformer(transformerId);

    switch (transformerId) {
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
   * With true, shows the normal function panel. With false, swaps in the slideshow panel and marks
   * play/pause as selected, which is the playing state used by resumeSlideShow.
   */
  public final void setControlsVisible(boolean controls) {
    try {
      if (controls) {
        functionPanel.setVisibility(View.VISIBLE);
        slideShowPanel.setVisibility(View.GONE);
      } else {
        functionPanel.setVisibility(View.GONE);
        slideShowPanel.setVisibility(View.VISIBLE);
        playPauseButton.setSelected(true);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Dismisses an open transformer popup so it does not outlive the view. Stopping a running
   * slideshow cancels the pending advance and, through updateSlideShowUi, clears the window's
   * full-screen and keep-screen-on flags.
   */
  @Override
  public void onDestroyView() {
    if (transformPopup != null && transformPopup.isShowing()) {
      transformPopup.dismiss();
      transformPopup = null;
    }
    if (slideShowRunning) {
      stopSlideShow();
    }
    super.onDestroyView();
  }

  @Override
  public void onResume() {
    super.onResume();
    // onPause and the play/pause button set the same flag, so a slideshow paused either way is resumed
    // here.
    if (slideShowRunning && slideShowPaused) {
      togglePlayPause();
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Runs even when no slideshow is running, so no advance fires while the fragment is paused.
    cancelAutoAdvance();

    // Only a slideshow that is playing is marked as paused here. The unselected play/pause button
    // shows the paused state.
    if (slideShowRunning && !slideShowPaused) {
      slideShowPaused = true;
      setPlayPauseSelected(false);
    }
  }

  public void showControls() {
    try {
      // A slideshow restored from a saved state has no empty first page yet: it starts again here,
      // once the pages are bound.
      if (slideShowRunning && !adapter.hasPlaceholder()) { slideShowRunning = false; startSlideShow(); }
      // Removes a pending hide of the bars first, so a hide that is already queued cannot fire
      // just after the bars reappear.
      cancelHideBars();

      if (!topBar.isShown()) {
        topBar.setVisibility(View.VISIBLE);
        topBar.startAnimation(topInAnimation);
      }

      showBottomBar();

      // -1 asks scheduleHideControls to use the pager's current item. It also starts the
      // four-second timer that hides the arrows.
      scheduleHideControls(-1);
      if (hideHandler != null) { hideHandler.postDelayed(hideBarsRunnable, 4000L); }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void hideNavigation() {
    try {
      // Dropping the pending hide keeps a second run from being queued while the arrows are
      // already gone.
      cancelHideControls();
      previousButton.setVisibility(View.GONE);
      nextButton.setVisibility(View.GONE);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void hideBars() {
    try {
      // Cancelling first means an earlier posted hideBarsRunnable does not run again after a
      // manual hide.
      cancelHideBars();

      topBar.startAnimation(topOutAnimation);
      topBar.setVisibility(View.GONE);

      hideBottomBar();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The in-animation plays only when the bar is not already shown, so repeated calls do not replay
   * it. hideBottomBar has no such check.
   */
  public final void showBottomBar() {
    try {
      if (!bottomBar.isShown()) {
        bottomBar.setVisibility(View.VISIBLE);
        bottomBar.startAnimation(bottomInAnimation);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void hideBottomBar() {
    try {
      bottomBar.startAnimation(bottomOutAnimation);
      bottomBar.setVisibility(View.GONE);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Shows or hides the arrows for the page at position, then posts hideControlsRunnable for four
   * seconds later. goNext and goPrevious pass the target page because getCurrentItem still returns
   * the old page until the scroll settles. For example, with 10 items, position 0 hides Previous
   * and position 4 shows both arrows.
   */
  public final void scheduleHideControls(int position) {
    try {
      // Cancelling first restarts the four-second timer rather than queueing a second hide.
      cancelHideControls();

      if (position == -1) {
        position = viewPager.getCurrentItem();
      }

      if (position > 0) {
        if (!previousButton.isShown()) {
          previousButton.setVisibility(View.VISIBLE);
        }
      } else {
        if (previousButton.isShown()) {
          previousButton.setVisibility(View.GONE);
        }
      }

      // On the last loaded page, Next is hidden only when hasReachedEnd() is true; otherwise it
      // stays visible.
      if (position >= adapter.getCount() - 1 && hasReachedEnd()) {
        if (nextButton.isShown()) {
          nextButton.setVisibility(View.GONE);
        }
      } else {
        if (!nextButton.isShown()) {
          nextButton.setVisibility(View.VISIBLE);
        }
      }

      if (hideHandler != null) { hideHandler.postDelayed(hideControlsRunnable, 4000L); }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Lets the loader clear or set the flag that onPageSelected uses to avoid overlapping loadMore
   * calls.
   */
  @Override
  public void setLoading(boolean inProgress) {
    loadingMore = inProgress;
  }

  @Override
  public void onPageScrolled(int position, float offset, int offsetPixels) {}

  /**
   * Runs the load-more check, then resets the scroll speed, updates the arrows and lets the
   * adapter react to the new page.
   */
  @Override
  public void onPageSelected(int i) {
    try {
      if (!loadingMore) {
        // check if loadmore should be done
        if (!hasReachedEnd()) {
          // A load starts only from page 97 on and within the last three pages. With 100 items,
          // page 97 triggers a load (97 >= 97 and 97 >= 97), while page 96 does not. With fewer
          // than 100 items, no load starts here before page 97.
          boolean needToLoad = i >= 97 && i >= adapter.getCount() - 3;
          if (needToLoad) {
            if (activity.isNetworkAvailable()) {
              loadingMore = true;
              loadMore();
            } else {
              // Offline, a playing slideshow is paused and the method returns early. The speed
              // reset, arrow update and handlePageChange below are skipped for this page.
              if (slideShowRunning && !slideShowPaused) {
                togglePlayPause();
              }
              return;
            }
          }
        }
      }

      // goNext, goPrevious and autoAdvance set a factor of 4.0. Resetting to 1.0 here makes later
      // swipes scroll at normal speed.
      viewPager.setScrollDurationFactor(1.0);

      if (i == 0) previousButton.setVisibility(View.INVISIBLE);
      if (i == adapter.getCount() - 1 && hasReachedEnd()) {
        nextButton.setVisibility(View.INVISIBLE);
      }

      // Lets the adapter consume ads, switch the function panel and count photo pages for
      // interstitials.
      adapter.handlePageChange(i);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {}
  
  public final void goPrevious() {
    try {
      // The slower factor applies to this programmatic scroll. onPageSelected sets it back to 1.0.
      viewPager.setScrollDurationFactor(4.0);

      int currentItem = viewPager.getCurrentItem();
      if (currentItem > 0) {
        // The arrows are updated for the destination page before the scroll starts.
        scheduleHideControls(currentItem - 1);
        viewPager.setCurrentItem(currentItem - 1, true);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Moves only when a later loaded page exists. On the last loaded page a tap does nothing here,
   * even if Next is visible.
   */
  public final void goNext() {
    try {
      viewPager.setScrollDurationFactor(4.0);

      int currentItem = viewPager.getCurrentItem();
      if (currentItem < adapter.getCount() - 1) {
        scheduleHideControls(currentItem + 1);
        viewPager.setCurrentItem(currentItem + 1, true);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Restores only the two slideshow flags. The key names must match saveState.
   */
  public void restoreState(Bundle b) {
    slideShowRunning = b.getBoolean("isRunningSlideShow");
    slideShowPaused = b.getBoolean("isPausingSlideShow");
  }

  /**
   * The subclass supplies the base bundle, and the slideshow flags and current position are added
   * to it. The saved position excludes the placeholder. Any exception makes it return null.
   */
  public Bundle saveState() {
    try {
      Bundle b = createStateBundle();
      b.putBoolean("isRunningSlideShow", slideShowRunning);
      b.putBoolean("isPausingSlideShow", slideShowPaused);

      if (viewPager != null) {
        b.putInt("extraCurrentPosition", getCurrentPosition());
      }

      return b;
    } catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  public abstract Bundle createStateBundle();

  /**
   * Returns the list position without the slideshow placeholder. For example, pager item 5 with a
   * placeholder gives 4, and without one gives 5. It returns 0 when there is no pager.
   */
  public int getCurrentPosition() {
    try {
      if (viewPager != null) {
        return adapter != null && adapter.hasPlaceholder() ? viewPager.getCurrentItem() - 1
            : viewPager.getCurrentItem();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return 0;
  }

  /**
   * Builds the transformer menu from R.layout.popup_menu, with one listener shared by all seven
   * buttons.
   */
  private PopupWindow preparePopupWindow(View parentView) {
    PopupWindow ppMenu = new PopupWindow(activity);
    View view = LayoutInflater.from(activity).inflate(R.layout.popup_menu, null);
    ppMenu.setContentView(view);
    ppMenu.setWidth(getResources().getDimensionPixelSize(R.dimen.popup_menu_w));
    ppMenu.setHeight(getResources().getDimensionPixelSize(R.dimen.popup_menu_h));

    View.OnClickListener onClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each button id maps to the transformer number applyTransformer reads back, plus a name
        // used only in the analytics event.
        String transformerName = null;
        int transformerId = 0;
        switch (v.getId()) {
          case R.id.btnAccordion:
            transformerName = "Accordion";
            transformerId = 1;
            break;
          case R.id.btnDepthPage:
            transformerName = "DepthPage";
            transformerId = 2;
            break;
          case R.id.btnDefault:
            transformerName = "Default";
            transformerId = 0;
            break;
          case R.id.btnFlipHorizontal:
            transformerName = "FlipHorizontal";
            transformerId = 3;
            break;
          case R.id.btnFlipPage:
            transformerName = "FlipPage";
            transformerId = 4;
            break;
          case R.id.btnTablet:
            transformerName = "Tablet";
            transformerId = 5;
            break;
          case R.id.btnZoomOut:
            transformerName = "ZoomOut";
            transformerId = 6;
            break;
        }
        // Tapping the already selected button only dismisses the popup. Otherwise the selected
        // state moves to the new button, and the number is saved to the preference, applied to the
        // pager and logged.
        if(selectedTransformId != v.getId()) {
          // transformPopup is assigned by showTransformMenu as soon as this method returns, so it
          // is set before any click can reach this listener.
          transformPopup.getContentView().findViewById(selectedTransformId).setSelected(false);
          v.setSelected(true);
          selectedTransformId = v.getId();

          activity.putIntPref("pref_transform_id", transformerId);
          viewPager.setPresetTransformer(transformerId);
          Analytics.logEvent(new AnalyticsEvent("Actions", "Transform" + transformerName));
        }
        transformPopup.dismiss();
      }
    };

    view.findViewById(R.id.btnAccordion).setOnClickListener(onClickListener);
    view.findViewById(R.id.btnDepthPage).setOnClickListener(onClickListener);
    view.findViewById(R.id.btnFlipHorizontal).setOnClickListener(onClickListener);
    view.findViewById(R.id.btnFlipPage).setOnClickListener(onClickListener);
    view.findViewById(R.id.btnTablet).setOnClickListener(onClickListener);
    view.findViewById(R.id.btnZoomOut).setOnClickListener(onClickListener);
    view.findViewById(R.id.btnDefault).setOnClickListener(onClickListener);
    ppMenu.setOutsideTouchable(true);
    return ppMenu;
  }

  /**
   * The popup is built once and kept. The current selection is marked again on every show.
   */
  public final void showTransformMenu(View anchor) {
    if(transformPopup == null) {
      transformPopup = preparePopupWindow(anchor);
    }
    transformPopup.getContentView().findViewById(selectedTransformId).setSelected(true);
    transformPopup.showAsDropDown(anchor);
  }

  /**
   * Posts the next slideshow step four seconds from now.
   */
  public final void scheduleAutoAdvance() {
    try {
      if (autoAdvanceHandler != null) {
        autoAdvanceHandler.postDelayed(autoAdvanceRunnable, 4000L);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void cancelAutoAdvance() {
    try {
      if (autoAdvanceHandler != null) {
        autoAdvanceHandler.removeCallbacks(autoAdvanceRunnable);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Moves to the next page, or from the last page back to pager index 1, the first real photo
   * after the placeholder, then schedules the next step. For example, with a placeholder and 10
   * photos (count 11), item 10 jumps to item 1. When the slideshow is paused or the activity is
   * paused, nothing is rescheduled, so the slideshow waits for resumeSlideShow.
   */
  public final void autoAdvance() {
    try {
      if (!slideShowPaused && !activity.isPaused) {
        cancelAutoAdvance();
        viewPager.setScrollDurationFactor(4.0);

        if (viewPager.getCurrentItem() == adapter.getCount() - 1) {
          viewPager.setCurrentItem(1);
        } else {
          viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }

        scheduleAutoAdvance();
      }
    } catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Needs a network connection. The current photo's url and name go to activity.shareImage through
   * applyWallpaper, once showAdOnClick invokes the callback. The event is logged right after the
   * ad is requested.
   */
  public final void setAsWallpaper() {
    try {
      if (activity == null || !activity.isNetworkAvailable()) {
        return;
      }

      activity.showAdOnClick(this::applyWallpaper);

      Analytics.logEvent(new AnalyticsEvent("Actions", getScreenName() + "SetHomeWP"));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void cancelHideControls() {
    try {
      if (hideHandler != null) { hideHandler.removeCallbacks(hideControlsRunnable); }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void cancelHideBars() {
    try {
      if (hideHandler != null) { hideHandler.removeCallbacks(hideBarsRunnable); }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Works like setAsWallpaper, except that the callback saves the current photo to the gallery.
   */
  public final void downloadPhoto() {
    try {
      if (activity == null || !activity.isNetworkAvailable()) {
        return;
      }
      
      activity.showAdOnClick(new DownloadCallback() {
        @Override
        public void onFinished() {
          try {
            if (activity == null) {
              return;
            }
            
            // The item is read when onFinished runs, so it is whatever page is current at that time,
            // not necessarily the page when the button was tapped.
            ImageItem photo = adapter.getItem(viewPager.getCurrentItem());
            activity.savePhotoToGallery(photo.url, photo.name);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
      
      Analytics.logEvent(new AnalyticsEvent("Actions", getScreenName() + "DLPhoto"));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sends clicks from the buttons that initViews registers, matched by view id.
   */
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.detail_photo_btnPrevious: {
        goPrevious();
        break;
      }
      case R.id.detail_photo_btnNext: {
        goNext();
        break;
      }
      case R.id.detail_photo_btnBack: {
        onBack();
        break;
      }
      case R.id.detail_photo_btnSlideShow: {
        startSlideShow();
        break;
      }
      case R.id.detail_photo_btnTransformer: {
        showTransformMenu(view);
        break;
      }
      case R.id.btnPlayPause: {
        togglePlayPause();
        break;
      }
      case R.id.btnStop: {
        stopSlideShow();
        break;
      }
      case R.id.llSetWallPaper: {
        setAsWallpaper();
        break;
      }
      case R.id.llAddFavorite: {
        addFavorite();
        break;
      }
      case R.id.llDelFavorite: {
        removeFavorite();
        break;
      }
      case R.id.llDownload: {
        downloadPhoto();
        break;
      }
    }
  }

  /**
   * Flipping the flag to paused cancels the pending advance and shows the paused state. Flipping
   * it back resumes through resumeSlideShow.
   */
  public final void togglePlayPause() {
    try {
      slideShowPaused = !slideShowPaused;

      if (slideShowPaused) {
        cancelAutoAdvance();
        setPlayPauseSelected(false);
      } else {
        resumeSlideShow();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Marks the button as playing, then cancels before posting so that only one advance is pending.
   */
  public final void resumeSlideShow() {
    try {
      setPlayPauseSelected(true);
      cancelAutoAdvance();
      scheduleAutoAdvance();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Order matters here. The running flag and UI are set first, which also clears the paused flag.
   * The placeholder is then added at index 0, and the old current item plus one still points at
   * the same photo. Re-setting the adapter rebuilds every page for the shifted positions. For
   * example, viewing item 3 leaves the pager on item 4, the same photo.
   */
  public final void startSlideShow() {
    try {
      cancelAutoAdvance();

      slideShowRunning = true;
      updateSlideShowUi();

      adapter.prependPlaceholder();
      int currentPosition = viewPager.getCurrentItem() + 1;

      viewPager.setAdapter(adapter);

      viewPager.setCurrentItem(currentPosition, false);

      scheduleAutoAdvance();

      Analytics.logEvent(new AnalyticsEvent("Actions", getScreenName() + "SlideShow"));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The reverse of startSlideShow: the placeholder is removed and the pager returns to current
   * item minus one, so pager item 4 goes back to 3. removePlaceholder always drops item 0, so it
   * relies on a slideshow having added one.
   */
  public final void stopSlideShow() {
    try {
      cancelAutoAdvance();

      slideShowRunning = false;
      adapter.removePlaceholder();

      int currentPosition = viewPager.getCurrentItem() - 1;

      viewPager.setAdapter(adapter);

      viewPager.setCurrentItem(currentPosition, false);

      updateSlideShowUi();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The running state hides the slideshow button, shows the slideshow panel, resets paused to
   * false, and sets full-screen and keep-screen-on. The stopped state undoes each of these.
   * requestLayout makes the pager measure again after the window flags change.
   */
  public final void updateSlideShowUi() {
    if (slideShowRunning) {
      detailSlideShowButton.setVisibility(View.GONE);
      setControlsVisible(false);

      slideShowPaused = false;
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

      viewPager.requestLayout();
    } else {
      detailSlideShowButton.setVisibility(View.VISIBLE);
      setControlsVisible(true);
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

      viewPager.requestLayout();
    }
  }

  /**
   * Selected means playing and unselected means paused, as used by resumeSlideShow,
   * togglePlayPause and onPause.
   */
  public final void setPlayPauseSelected(boolean selected) {
    try {
      playPauseButton.setSelected(selected);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void addFavorite() {
    try {
      int position = viewPager.getCurrentItem();
      final ImageItem photo = adapter.getItem(position);
      // An ad page returns here before showControls, so the controls are not refreshed.
      if (photo.isBanner) {
        return;
      }

      if (photo.isFav == 1) {
        showMessage(R.string.msg_already_add);
      } else {
        // getInstance is called before the static PhotoTable is used. Its return value is not
        // kept.
        BkgDatabase.getInstance(activity);
        boolean isSuccess = BkgDatabase.PhotoTable.markFavorite(photo.id);
        if (isSuccess) {
          // Updating the in-memory item makes a second tap show the already-added message without
          // another database write.
          photo.isFav = 1;
          showMessage(R.string.msg_add_favorite);

          String photoId = activity.getDisplayName(photo.name);
          Analytics.logEvent(new AnalyticsEvent("Photos", photoId + "_AddFav"),
              new AnalyticsEvent("Actions", getScreenName() + "AddFav"));
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    showControls();
  }

  /**
   * Clears the favorite flag in the database for the current page. It removes the photo from the
   * activity's recommended list and cache, moves the ad cells back into place, rebinds the pager
   * and shows the previous page. When no items are left, a dialog appears and the screen goes back
   * once it is dismissed. An ad page returns early, before showControls.
   */
  public final void removeFavorite() {
    try{
      if (adapter.getCount() > 0) {
        BkgDatabase.getInstance(activity);
        int index = viewPager.getCurrentItem();
        ImageItem favorite = adapter.getItem(index);

        if (favorite.isBanner) {
          return;
        }

        boolean isSuccess = BkgDatabase.PhotoTable.clearFavorite(favorite.id);
        if (isSuccess) {
          showMessage(R.string.msg_remove_favorite);

          activity.updatePhotoPosition(favorite.idAlbumRcm, favorite.id, favorite.indexPhoto, 0);
          ArrayList<ImageItem> photos = activity.getRecommendImages();

          // try to remove from cache
          int cacheIndex = activity.adjustIndex(index);
          photos.remove(index);

          // Without ad cells the list is the plain cache itself, already changed above.
          if (photos != activity.imageList) {
            activity.removeImageAt(cacheIndex);
          }
          if (!activity.isNativeEnabled()) {
            // shift the native ad slots after the removed photo back by one place
            int nativeCount = activity.getItemsBetweenAds();
            int occurence = activity.getItemsBeforeFirstAd();
            // The first ad slot at or after the removed photo in the shortened list. For example,
            // with 3 photos before the first ad and 5 between ads, ads sit at 3, 9, 15 and so on.
            // Removing index 5 gives 5+5-1-((5-3-1)%6) = 8, which is where the ad from 9 now sits.
            // Removing index 1 gives 3-1 = 2.
            int actualIndex = index < occurence ? occurence - 1
                : index + nativeCount - 1 - ((index - occurence - 1) % (nativeCount + 1));
            if(actualIndex <= photos.size()) {
              int uboundIndex = photos.size();
              int lastIndex = actualIndex;
              // Each swap moves one ad forward by one place, back to its original slot. The next
              // ad is then nextIndex + nativeCount. In the example, ads at 2, 8, 14 return to 3,
              // 9, 15. An ad that ends up last, with nothing after it, is removed.
              while (lastIndex < uboundIndex) {
                int nextIndex = lastIndex + 1;
                if(nextIndex < uboundIndex) {
                  ImageItem temp = photos.get(lastIndex);
                  photos.set(lastIndex, photos.get(nextIndex));
                  photos.set(nextIndex, temp);

                  lastIndex = nextIndex + nativeCount;
                } else {
                  photos.remove(lastIndex);
                  break;
                }
              }
            }
            else {
              int lastIndex = photos.size() - 1;
              // When the shift point is beyond the list, only a trailing ad at or after the
              // removed position is dropped.
              if(lastIndex >= index && photos.get(lastIndex).isBanner) {
                photos.remove(lastIndex);
              }
            }
            activity.setRecommendPhotos(photos);
          }
          adapter.setItems(photos);
          viewPager.setAdapter(adapter);

          // Shows the page before the removed one, so removing index 5 leaves the pager on 4.
          // Index 0 shows nothing special and leaves the pager wherever setAdapter puts it.
          if (index > 0 && index <= adapter.getCount()) {
            viewPager.setCurrentItem(index - 1, false);
          }

          if(photos.isEmpty()) {
            showMessageDialog(getString(R.string.msg_empty_favorite),
                false, new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialogInterface) {
                onBack();
              }
            });
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    showControls();
  }

  /**
   * Replaces all items with the loaded list, rebinds the pager and jumps to page, used as a pager
   * index. A null or empty result leaves the pager unchanged. Exceptions are dropped without
   * logging.
   */
  @Override
  public void onListLoaded(ArrayList<ImageItem> results, int page, int pageSize) {
    try {
      if (results != null && !results.isEmpty() && adapter != null) {
        adapter.setItems(results);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(page);
        showControls();
      }
    } catch (Exception e) {}
  }

  @Override
  public void onNewPhotosLoaded(boolean relatedPhotos, ArrayList<ImageItem> results) {}

  @Override
  public void onMorePhotosLoaded(ArrayList<ImageItem> photos) {}

  /**
   * Appends a loaded page to the end of the list. loadingMore is cleared even for a null or empty
   * result, so a later selection can try again.
   */
  @Override
  public void onPageLoaded(ArrayList<ImageItem> photos) {
    try {
      if (photos != null && !photos.isEmpty() && adapter != null) {
        adapter.appendItems(photos);
      }
    } catch (Exception e) {}

    loadingMore = false;
  }

  @Override
  public boolean isFullScreen() {
    return true;
  }

  /**
   * Reads the page that is current when the ad callback runs, and passes its url and name to
   * activity.shareImage.
   */
  private void applyWallpaper() {
    try {
      if (activity == null) return;

      ImageItem photo = adapter.getItem(viewPager.getCurrentItem());
      activity.shareImage(photo.url, photo.name);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Backs the pager with its own list of items. Each item becomes either a full-page native ad
   * (isBanner) or a zoomable photo, and both kinds use the fragment's tap toggle. The fragment
   * re-sets this adapter on the pager after any change that shifts positions.
   */
  public class PhotoPagerAdapter extends PagerAdapter {

    public LayoutInflater inflater;
    public ArrayList<ImageItem> items;

    /**
     * bannerIndex of the last ad page built. It is compared with the next one through
     * activity.isWithinLimit.
     */
    public int lastNativePosition = -1;
    /**
     * The ad of the most recently built ad page. handlePageChange consumes it when an ad page is
     * selected.
     */
    public NativeAd2 currentNativeAd = null;
    /**
     * Counts photo-page selections for interstitials and starts at -1. With a limit of 3, counts
     * go 0, 1, 2, 3, so the fourth photo page triggers onNavigateAd, and after the reset to 0
     * every third one does.
     */
    public int adCounter = -1;

    public PhotoPagerAdapter(Context context) {
      inflater = LayoutInflater.from(context);
      items = new ArrayList<>();
    }

    /**
     * Hides the wheel once loaded is true and shows it otherwise.
     */
    public static kotlin.Unit updateProgressVisibility(ProgressWheel wheel, Boolean loaded) {
      wheel.setVisibility(loaded.booleanValue() ? View.GONE : View.VISIBLE);
      return null;
    }

    /**
     * Keeps its own copy of the list, so later changes to the caller's list do not reach the pager
     * until setItems runs again.
     */
    public void setItems(ArrayList<ImageItem> photos) {
      try {
        items = new ArrayList<>(photos);
        notifyDataSetChanged();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @Override
    public int getCount() {
      return items != null ? items.size() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      View v;
      ImageItem photoHolder = getItem(position);
      if (photoHolder.isBanner) {
        v = inflater.inflate(R.layout.item_native_ad_full_page, container, false);
        v.setOnClickListener(toggleClickListener);
        FrameLayout frameView = (FrameLayout) v.findViewById(R.id.frameNativeAd);
        View holderNative = v.findViewById(R.id.holderNative);
        try{
          frameView.removeAllViews();
          boolean shouldStop = activity.isWithinLimit(lastNativePosition, photoHolder.bannerIndex);
          lastNativePosition = photoHolder.bannerIndex;

          NativeAd2 nativeAd = activity.getAd(3, photoHolder.bannerIndex, shouldStop);
          if (nativeAd != null) {
            View androidAdView = nativeAd.createView(activity);
            if (androidAdView != null) {
              holderNative.setVisibility(View.GONE);
              frameView.addView(androidAdView);
              currentNativeAd = nativeAd;
            }
            else {
              currentNativeAd = null;
              holderNative.setVisibility(View.VISIBLE);
            }
          } else {
            currentNativeAd = null;
            holderNative.setVisibility(View.VISIBLE);
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      } else {
        v = inflater.inflate(R.layout.item_pager_detail_photo,
            container, false);
        TouchImageView image = (TouchImageView) v.findViewById(R.id.image);
        final ProgressWheel progressBar = (ProgressWheel) v.findViewById(R.id.progress);
        progressBar.setVisibility(View.VISIBLE);
        image.setOnClickImage(toggleClickListener);
        ImageLoadCallback l = new ImageLoadCallback(progressBar);

        ImageLoader.load(image, getItem(position).url,
            R.drawable.loading, null, l);
      }
      container.addView(v);
      return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // A page matches the view that instantiateItem returned for it.
      return view.equals(object);
    }

    /**
     * The placeholder is a new, empty ImageItem, which hasPlaceholder recognises by its empty
     * name.
     */
    public void prependPlaceholder() {
      try {
        items.add(0, new ImageItem());
        notifyDataSetChanged();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void appendItems(ArrayList<ImageItem> photos) {
      try {
        items.addAll(photos);
        notifyDataSetChanged();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Throws for a position outside the list. The callers here catch exceptions.
     */
    public ImageItem getItem(int position) {
      return items.get(position);
    }

    public boolean hasPlaceholder() {
      try {
        // A placeholder is recognised only by an empty or null name on item 0, so a real first
        // photo with no name would be taken for one.
        return getCount() > 0 && TextUtils.isEmpty(items.get(0).name);
      } catch (Exception e) {
        e.printStackTrace();
      }

      return false;
    }

    /**
     * On an ad page, the arrows stay up because their pending hide is removed, a loaded ad is
     * consumed, the banner ad is hidden and the function panel is made invisible. On a photo page,
     * the function panel comes back only when neither panel is shown, so it stays hidden during a
     * slideshow. Interstitials are counted only when the limit is positive.
     */
    public void handlePageChange(int position) {
      try {
        if (getItem(position).isBanner) {
          cancelHideControls();
          if (currentNativeAd != null && currentNativeAd.isLoaded()) {
            currentNativeAd.consume();
          }
          activity.hideBannerAd();

          if (functionPanel.isShown()) {
            functionPanel.setVisibility(View.INVISIBLE);
          }
        } else {
          activity.refreshBannerIfNeeded();

          if (!functionPanel.isShown() && !slideShowPanel.isShown()) {
            functionPanel.setVisibility(View.VISIBLE);
          }
          if (activity.getInterstitialLimit() > 0) {
            adCounter++;
            if (adCounter >= activity.getInterstitialLimit()) {
              adCounter = 0;
              activity.onNavigateAd();
            }
          }
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }

    public void removePlaceholder() {
      try {
        items.remove(0);
        notifyDataSetChanged();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}
