/*
 * Shows one recommended video full screen in a looping player and lets the user set it as a live
 * wallpaper. onViewCreated reads the entity from the arguments and binds the views. It then plays
 * a local copy, saved or temporary, or starts a download and plays the file once the download
 * reports success. A tap on the set button goes through checkVideoReady, then either saves the
 * video at once, saves it after a rewarded ad, or uses the saved file already present; a shared
 * callback then stores the file path and size in a preference and opens the live wallpaper picker.
 * The player, binding and unlock dialog are kept in fields, the player follows onPause and
 * onResume, and onDestroyView releases or dismisses them.
 */
package apps.bkgonline;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.File;

import org.json.JSONObject;

import td368.apps.bkgonline.app.MyApplication;
import td368.apps.bkgonline.videorcm.livevideo.VWPService;

public class VideoRcmDetailFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Set from the arguments in onViewCreated. Several methods below use it without a null check,
     * so they rely on onViewCreated having already left through onBack when it is null.
     */
    public VideoEntity videoEntity;

    /**
     * Arguments are attached only when the bundle is non-null; a fragment built with null has no
     * entity, so onViewCreated closes it at once.
     */
    public static VideoRcmDetailFragment newInstance(Bundle args) {
        VideoRcmDetailFragment fragment = new VideoRcmDetailFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Uses the same key that onViewCreated reads and saveStateBundle writes.
     */
    public static VideoRcmDetailFragment newInstanceWithEntity(VideoEntity entity) {
        VideoRcmDetailFragment fragment = new VideoRcmDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("EXTRA_VIDEO_ENTITY", entity);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getPageType() {
        return 18;
    }

    @Override
    public String getScreenName() {
        return "DetailVideoRcm";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_detail_video_rcm;
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The entity is removed after it is read, so a later onViewCreated on the same instance
        // finds no key and keeps the value already held in the field.
        if (getArguments() != null && getArguments().containsKey("EXTRA_VIDEO_ENTITY")) {
            this.videoEntity = (VideoEntity) getArguments().getSerializable("EXTRA_VIDEO_ENTITY");
            getArguments().remove("EXTRA_VIDEO_ENTITY");
        }
        // Nothing can be shown without an entity, so the screen closes before any binding is
        // created, and binding stays null.
        if (this.videoEntity == null) {
            onBack();
            return;
        }
        VideoRcmDetailBinding viewBinding = VideoRcmDetailBinding.bind(view);
        this.binding = viewBinding;
        viewBinding.btnSetLiveWP.setOnClickListener(this);
        this.binding.btnBack.setOnClickListener(this);
        // The listener is attached after setChecked, so restoring the stored value neither
        // rewrites the preference nor logs an event.
        this.binding.switchSound.setChecked(this.mainActivity.getBoolPref("live_wp_vwp_enable_sound"));
        this.binding.switchSound.setOnCheckedChangeListener((buttonView, isChecked) -> onSoundToggled(buttonView, isChecked));
        // The lock overlay is hidden for premium users and for videos already saved; saveVideo
        // also hides it once a save succeeds.
        this.binding.lockView.setVisibility((this.mainActivity.isPremiumUser() || this.videoEntity.isDownloaded()) ? View.GONE : View.VISIBLE);
        showVideoEntity(this.videoEntity);
    }

    /**
     * Chains the rewarded-ad flow: when an ad loads it is shown, and the nested listener saves the
     * video once the reward is earned. It carries the fragment and the callback from the original
     * tap through to saveVideo.
     */
    public static class RewardAdLoadListener extends AdLoadCallback {
        private final VideoRcmDetailFragment fragment;
        private final DownloadCallback callback;

        public RewardAdLoadListener(VideoRcmDetailFragment fragment, DownloadCallback callback) {
            this.fragment = fragment;
            this.callback = callback;
        }

        @Override
        public void onAdLoaded(AdController adController) {
            // An exception while showing the ad is only printed, so the user sees no message in
            // that case.
            try {
                this.fragment.mainActivity.showRewardedAd(new RewardAdShowListener(this));
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }

        @Override
        public void onAdFailed(AdController adController) {
            this.fragment.showMessage(R.string.msg_ad_load_failed);
        }

        public static class RewardAdShowListener implements RewardAdShowCallback {
            private final RewardAdLoadListener loadListener;

            public RewardAdShowListener(RewardAdLoadListener loadListener) {
                this.loadListener = loadListener;
            }

            /**
             * Saves with the callback from the original tap, so an ad unlock ends in the same
             * wallpaper step as a premium save, then logs the unlock with the file name as the
             * label.
             */
            @Override
            public void onRewarded() {
                try {
                    RewardAdLoadListener rewardAdLoadListener = this.loadListener;
                    runSaveVideo(rewardAdLoadListener.fragment, rewardAdLoadListener.callback);
                    Analytics.logEvent(new AnalyticsEvent("VideoRcmActUnlocked", ConfigFileUtils.toEventLabel(getVideoEntity(loadListener.fragment).getFileName())));
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }

            @Override
            public void onAdResult(boolean isFinished) {
                if (isFinished) {
                    this.loadListener.fragment.mainActivity.resetAdStep();
                } else {
                    this.loadListener.fragment.showMessage(R.string.msg_ad_load_failed);
                }
            }
        }
    }

    /**
     * Stores the switch state under the key that onViewCreated reads, then logs which way it
     * moved.
     */
    private void onSoundToggled(CompoundButton buttonView, boolean isChecked) {
        try {
            this.mainActivity.putBoolPref("live_wp_vwp_enable_sound", isChecked);
            Analytics.logEvent(new AnalyticsEvent("VideoRcmActions", isChecked ? "EnableSound" : "DisableSound"));
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    public static void runSaveVideo(VideoRcmDetailFragment fragment, DownloadCallback callback) {
        fragment.saveVideo(callback);
    }

    /**
     * On a background thread, moves the video from the temporary directory into the saved
     * directory and marks it downloaded in the database. Back on the main thread, it dismisses the
     * loading dialog, points playback at the saved file, runs the callback and removes the lock
     * overlay. The dialog shown here is dismissed in onPostExecute whatever the result.
     */
    public final void saveVideo(DownloadCallback callback) {
        try {
            this.mainActivity.showLoadingDialog(R.string.msg_saving_video);
            runAsync(new BackgroundTask<Boolean>() {
                @Override
                public Boolean doInBackground() {
                    try {
                        if (getVideoEntity(VideoRcmDetailFragment.this) == null) {
                            return Boolean.FALSE;
                        }
                        File videoFile = new File(VideoRcmDetailFragment.this.mainActivity.getVideoDir(), getVideoEntity(VideoRcmDetailFragment.this).getFileName());
                        File tmpVideoFile = new File(VideoRcmDetailFragment.this.mainActivity.getTmpVideoDir(), getVideoEntity(VideoRcmDetailFragment.this).getFileName());
                        // A temporary copy is renamed into the saved directory. Success is judged
                        // by the exists check that follows rather than by the rename, so with no
                        // file in the saved directory the task returns false.
                        if (tmpVideoFile.exists()) {
                            tmpVideoFile.renameTo(videoFile);
                        }
                        if (!videoFile.exists()) {
                            return Boolean.FALSE;
                        }
                        BkgDatabase.getInstance(VideoRcmDetailFragment.this.mainActivity);
                        // The new download's order is one past the current total; with 4 saved
                        // videos this one gets index 5.
                        int downloadOrder = VideoRcmDetailFragment.this.mainActivity.getTotalDownloaded() + 1;
                        // The in-memory entity changes only when the database update reports
                        // success, which keeps the two in step; saveByPremium becomes 1 for a
                        // premium user and 0 otherwise.
                        if (BkgDatabase.VideoTable.markDownloaded(getVideoEntity(VideoRcmDetailFragment.this).id, downloadOrder, VideoRcmDetailFragment.this.mainActivity.isPremiumUser())) {
                            getVideoEntity(VideoRcmDetailFragment.this).downloaded = 1;
                            getVideoEntity(VideoRcmDetailFragment.this).indexDownloaded = downloadOrder;
                            getVideoEntity(VideoRcmDetailFragment.this).saveByPremium = !VideoRcmDetailFragment.this.mainActivity.isPremiumUser() ? 0 : 1;
                            VideoRcmDetailFragment.this.mainActivity.recordDownload(getVideoEntity(VideoRcmDetailFragment.this).toDownloadRecord());
                            return Boolean.TRUE;
                        }
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                    return Boolean.FALSE;
                }

                @Override
                public void onPostExecute(Boolean result) {
                    try {
                        VideoRcmDetailFragment.this.mainActivity.dismissLoadingDialog();
                        // A null or false result, including an exception caught in the background
                        // step, shows a generic error and skips the callback, so no wallpaper is
                        // set.
                        if (result == null || !result) {
                            VideoRcmDetailFragment.this.showMessage(R.string.msg_has_error);
                            return;
                        }
                        // Re-points the player at the file now in the saved directory, since it
                        // may have been playing the temporary copy that the rename moved.
                        startPlayback(VideoRcmDetailFragment.this, VideoRcmDetailFragment.this.mainActivity.getVideoFile(getVideoEntity(VideoRcmDetailFragment.this).getFileName()));
                        if (callback != null) {
                            callback.onFinished();
                        }
                        getBinding(VideoRcmDetailFragment.this).lockView.setVisibility(View.GONE);
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                }
            });
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    public ExoPlayer player;

    /**
     * Builds a player that starts as soon as it is ready, and reaching the ready state swaps the
     * thumbnail and progress views for the player view. Kept in a field so the lifecycle methods
     * and preparePlayback can reach it.
     */
    public final void createPlayer(File file) {
        ExoPlayer createdPlayer = new ExoPlayer.Builder(this.mainActivity).setTrackSelector(new DefaultTrackSelector(this.mainActivity)).build();
        this.player = createdPlayer;
        // 2: repeat the whole video
        createdPlayer.setRepeatMode(2);
        this.player.setPlayWhenReady(true);
        this.player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // 3: ready to play
                if (state == 3) {
                    try {
                        showPlayer(VideoRcmDetailFragment.this);
                    } catch (Throwable tr) {
                        tr.printStackTrace();
                    }
                }
            }
        });
        this.binding.playerView.setPlayer(this.player);
        preparePlayback(file);
    }

    public static void showPlayer(VideoRcmDetailFragment videoRcmDetailFragment) {
        videoRcmDetailFragment.showPlayerLayout();
    }

    /**
     * Loads a local file as a progressive source and prepares it. This needs player to have been
     * set by createPlayer, and a new source replaces the one the player had.
     */
    public final void preparePlayback(File file) {
        MediaSource mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(this.mainActivity, "VideoWallpaper")).createMediaSource(MediaItem.fromUri(Uri.fromFile(file)));
        this.player.setMediaSource(mediaSource);
        this.player.prepare();
    }

    /**
     * Cancels any pending load for this video by file name, releases the player and closes the
     * unlock dialog, so none of them outlive the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (this.videoEntity != null) {
                this.mainActivity.cancelPageLoad(this.videoEntity.getFileName());
            }
            if (this.player != null) {
                this.player.release();
            }
            if (this.unlockDialog != null && this.unlockDialog.isShowing()) {
                this.unlockDialog.dismiss();
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    public UnlockDialog unlockDialog;

    /**
     * The dialog is created once and reused; each show passes a new listener bound to the callback
     * of the current tap.
     */
    public final void showUnlockDialog(DownloadCallback callback) {
        try {
            if (this.unlockDialog == null) {
                this.unlockDialog = new UnlockDialog(this.mainActivity);
            }
            this.unlockDialog.show(action -> onDownloadAction(callback, action));
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    private void onDownloadAction(DownloadCallback callback, int action) {
        // 2: unlock by watching a rewarded ad
        if (action == 2) {
            try {
                requestRewardedAd(callback);
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }

    /**
     * With no network nothing happens and no message is shown; otherwise the ad load starts and
     * RewardAdLoadListener takes over from there.
     */
    public final void requestRewardedAd(DownloadCallback callback) {
        try {
            if (!this.mainActivity.isNetworkAvailable()) {
                return;
            }
            this.mainActivity.loadRewardedAd(new RewardAdLoadListener(this, callback));
            Analytics.logEvent(new AnalyticsEvent("Actions", "UserShowRewardedAdUnlock"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // The player stays null until a file is available, hence the checks here and in onResume
        // that tie playback to the visible screen.
        super.onPause();
        try {
            if (this.player != null) {
                this.player.pause();
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    @Override
    public void onBack() {
        finishWithResult();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (this.player != null) {
                this.player.play();
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Prefers the saved file, then the temporary one. With neither, it shows the thumbnail and
     * starts a download whose result goes to onVideoReady. For a locked video, a non-premium user
     * and a supported device, an ad is preloaded ahead of any unlock.
     */
    public final void showVideoEntity(VideoEntity entity) {
        if (this.mainActivity.hasVideoFile(entity.getFileName())) {
            createPlayer(this.mainActivity.getVideoFile(entity.getFileName()));
        } else if (this.mainActivity.hasTmpVideoFile(entity.getFileName())) {
            createPlayer(this.mainActivity.getTmpVideoFile(entity.getFileName()));
        } else {
            this.binding.imgThumbnail.setVisibility(View.VISIBLE);
            ImageLoader.load(this.binding.imgThumbnail, entity.urlThumb, null, null, null);
            this.mainActivity.downloadVideo(entity, (guid, isDownloaded, localPath) -> onVideoReady(guid, isDownloaded, localPath));
        }
        if (!entity.isDownloaded() && !this.mainActivity.isPremiumUser() && MyApplication.isDeviceSupported()) {
            this.mainActivity.tryPreloadAd();
        }
    }

    private void onVideoReady(String guid, boolean isDownloaded, File videoFile) {
        try {
            // The download result may arrive after the user has left, so the player is created
            // only while the activity is attached and not finishing, and only when the download
            // succeeded and the file exists; guid is not used.
            if (getActivity() != null && this.mainActivity != null && !this.mainActivity.isFinishing() && isDownloaded && videoFile != null && videoFile.exists()) {
                createPlayer(videoFile);
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    public final void showPlayerLayout() {
        this.binding.playerView.setVisibility(View.VISIBLE);
        this.binding.progressView.setVisibility(View.GONE);
        this.binding.imgThumbnail.setVisibility(View.GONE);
    }

    /**
     * Returns to the previous screen and passes along whether the user can access this video, as
     * computed by hasVideoAccess.
     */
    public void finishWithResult() {
        if (this.mainActivity != null) {
            this.mainActivity.showFragmentWithBack(-1, hasVideoAccess());
        }
    }

    public VideoRcmDetailBinding binding;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any id other than the set button or the back button id is ignored.
        if (id != R.id.btnSetLiveWP) {
            if (id == R.id.detail_photo_btnBack) {
                onBack();
            }
            return;
        }
        onSetWallpaperClick();
    }

    public static void startPlayback(VideoRcmDetailFragment fragment, File videoFile) {
        fragment.preparePlayback(videoFile);
    }

    /**
     * The tap stops early when checkVideoReady returns true. Otherwise the callback that writes
     * the wallpaper info runs at once for a downloaded video whose saved file exists. It runs
     * after saveVideo for a downloaded video without its saved file, or for a premium user. Other
     * users reach it through the rewarded-ad unlock. A locked video with no network returns before
     * the event is logged.
     */
    public final void onSetWallpaperClick() {
        try {
            if (checkVideoReady()) {
                return;
            }
            DownloadCallback callback = () -> saveWallpaperInfo();
            if (this.videoEntity.isDownloaded()) {
                if (this.mainActivity.hasVideoFile(this.videoEntity.getFileName())) {
                    callback.onFinished();
                } else {
                    saveVideo(callback);
                }
            } else {
                if (!this.mainActivity.isNetworkAvailable()) {
                    return;
                }
                if (this.mainActivity.isPremiumUser()) {
                    saveVideo(callback);
                } else {
                    showUnlockDialog(callback);
                }
            }
            // The downloaded flag changes only inside the background task, so the event name
            // reflects the video's state at the moment of the tap.
            Analytics.logEvent(new AnalyticsEvent(this.videoEntity.isDownloaded() ? "VideoRcmActSetDLed" : "VideoRcmActSet", ConfigFileUtils.toEventLabel(this.videoEntity.getFileName())));
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Returns true to stop the caller. With no request slot available it stops silently. A saved
     * or temporary file lets the action go on; otherwise a not-ready message is shown.
     */
    public final boolean checkVideoReady() {
        if (!this.mainActivity.acquireRequestSlot()) {
            return true;
        }
        if (this.mainActivity.hasVideoFile(this.videoEntity.getFileName()) || this.mainActivity.hasTmpVideoFile(this.videoEntity.getFileName())) {
            return false;
        }
        showMessage(R.string.msg_video_not_ready);
        return true;
    }

    /**
     * Opens the system preview for this app's wallpaper service. If that intent cannot be started
     * it falls back to the general live wallpaper chooser, and if that fails as well a toast tells
     * the user.
     */
    public void launchLiveWallpaper() {
        try {
            startActivity(new Intent()
                    .setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                    .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this.mainActivity, VWPService.class))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                startActivity(new Intent()
                        .setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e2) {
                e2.printStackTrace();
                Toast.makeText(this.mainActivity, R.string.error_wallpaper_chooser, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stores the saved file's absolute path with the video's width and height as a JSON string,
     * for example {"p":"<path>","w":1080,"h":1920}. If the live wallpaper is already active only a
     * success message is shown; otherwise the picker opens so the user can apply it.
     */
    private void saveWallpaperInfo() {
        try {
            JSONObject info = new JSONObject();
            info.put("p", this.mainActivity.getVideoFile(this.videoEntity.getFileName()).getAbsolutePath());
            info.put("w", this.videoEntity.width);
            info.put("h", this.videoEntity.height);
            this.mainActivity.putStringPref("live_wp_vwp_current_info", info.toString());
            if (mainActivity.liveWallpaperActive) {
                showMessage(R.string.load_photo_success);
            } else {
                launchLiveWallpaper();
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * True when the video is marked downloaded or a saved or temporary file exists; a null entity
     * or any exception gives false.
     */
    public final boolean hasVideoAccess() {
        boolean z = false;
        try {
            if (this.videoEntity == null) {
                return false;
            }
            if (this.videoEntity.isDownloaded() || this.mainActivity.hasVideoFile(this.videoEntity.getFileName()) || this.mainActivity.hasTmpVideoFile(this.videoEntity.getFileName())) {
                z = true;
            }
            return z;
        } catch (Throwable tr) {
            tr.printStackTrace();
            return false;
        }
    }

    /**
     * Wraps the current entity under the argument key, so the screen can be rebuilt with
     * newInstance; returns null when there is no entity.
     */
    public Bundle saveStateBundle() {
        try {
            if (this.videoEntity == null) {
                return null;
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("EXTRA_VIDEO_ENTITY", this.videoEntity);
            return bundle;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Static accessors used by the background task and the ad listeners; they return the fields as
     * they are, without null checks.
     */
    public static VideoEntity getVideoEntity(VideoRcmDetailFragment fragment) {
        return fragment.videoEntity;
    }

    public static VideoRcmDetailBinding getBinding(VideoRcmDetailFragment fragment) {
        return fragment.binding;
    }
}
