/*
 * Live wallpaper that plays a locally stored video through ExoPlayer into an OpenGL renderer drawn
 * on the wallpaper surface. When a surface is created, each engine builds a fresh GL view, picks
 * an ES3 or ES2 renderer by device support, sets the viewport, then reads the video's path and
 * size from preferences and starts playback. Visibility changes pause the GL view and release the
 * player, then resume the view and create a new player. Destroying the surface releases both.
 * Engines that are not previews post a sticky `ScreenStateEvent`: true when created and false when
 * destroyed.
 */
package td368.apps.bkgonline.videorcm.livevideo;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import apps.bkgonline.ScreenStateEvent;
import apps.bkgonline.Gles2Renderer;
import apps.bkgonline.Gles3Renderer;
import apps.bkgonline.WallpaperRenderer;
import apps.bkgonline.Logger;
import apps.bkgonline.PreferencesHelper;

public class VWPService extends WallpaperService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class WallpaperEngine extends Engine {
        public GlWallpaperView glView = null;
        public ExoPlayer player = null;
        public WallpaperRenderer renderer = null;

        public final String getTag() {
            // The tag tells preview engines apart from the installed wallpaper in logs, e.g.
            // "MyVideoWPEngine-true" for a preview.
            return "MyVideoWPEngine-" + isPreview();
        }

        public final Context getServiceContext() {
            return VWPService.this;
        }

        public final void configureGl() {
            // cleanup
            if (glView != null) {
                glView.detachGlView();
                glView = null;
            }

            // new instance of gl view
            glView = new GlWallpaperView(getServiceContext());

            // check opengl es version of the system
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager == null) throw new RuntimeException("Cannot get ActivityManager");
            final int openGlVersion = activityManager.getDeviceConfigurationInfo().reqGlEsVersion;
            // `reqGlEsVersion` puts the major version in the upper 16 bits, so 0x30000 is ES 3.0.
            // A device reporting 0x20000 gets the ES2 renderer, and anything lower throws.
            if (openGlVersion >= 0x30000) {
                // request es3.0+
                Logger.log(getTag(), "Support GLESv3");
                glView.setEGLContextClientVersion(3);
                renderer = new Gles3Renderer(getServiceContext());
            } else if (openGlVersion >= 0x20000) {
                // request es2.0 at least
                Logger.log(getTag(), "Fallback to GLESv2");
                glView.setEGLContextClientVersion(2);
                renderer = new Gles2Renderer(getServiceContext());
            } else {
                throw new RuntimeException("Needs GLESv2 or higher");
            }

            // Keeping the EGL context across `onPause` lets `handleVisibility` resume the same GL
            // state instead of rebuilding it.
            glView.setPreserveEGLContextOnPause(true); // don't destroy context on the onPause
            glView.setRenderer(renderer);
            glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }

        public final void startPlayer() {
            // Any existing player is released first, so only one player exists per engine.
            if(player != null) stopPlayer();

            // starting player
            Logger.log(getTag(), "Player starting");

            PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(getServiceContext());
            // Holds JSON such as {"p": path, "w": 1080, "h": 1920}. Without this preference the
            // method returns without creating a player.
            String localWpInfo = preferencesHelper.getString("live_wp_vwp_current_info");
            if (TextUtils.isEmpty(localWpInfo)) return;

            String videoPath = "";
            int videoWidth = 0, videoHeight = 0;

            // A malformed or partial JSON leaves path empty or sizes at 0, which fails the check
            // below, so no player is built.
            try {
                JSONObject obj = new JSONObject(localWpInfo);
                videoPath = obj.getString("p");
                videoWidth = obj.getInt("w");
                videoHeight = obj.getInt("h");

            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(videoPath) && videoWidth > 0 && videoHeight > 0) {
                boolean enableSound = preferencesHelper.getBoolean("live_wp_vwp_enable_sound");
                Uri uri = Uri.fromFile(new File(videoPath));
                // build player
                player = new ExoPlayer.Builder(getServiceContext())
                        .setTrackSelector(new DefaultTrackSelector(getServiceContext()))
                        .build();
                // Sound is all or nothing: volume 1.0 when the preference is true, otherwise 0.0.
                player.setVolume(enableSound ? 1.0f : 0.0f);
                player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

                // load media item
                MediaSource mediaSource = new ProgressiveMediaSource.Factory(
                        new DefaultDataSourceFactory(getServiceContext(), "VideoWallpaper"))
                        .createMediaSource(MediaItem.fromUri(uri));

                // send encoded video size
                renderer.setVideoSize(videoWidth, videoHeight, 0);

                // attach output surface
                renderer.setSourcePlayer(player);

                // preparing and start playing
                player.setMediaSource(mediaSource);
                // `setPlayWhenReady(true)` starts playback as soon as preparation finishes,
                // without waiting for a callback.
                player.prepare();
                player.setPlayWhenReady(true);
            }
        }

        public final void stopPlayer() {
            if (player != null) {
                // `stop` is called only while playing, but the player is always released and
                // cleared so `startPlayer` can build a new one.
                if (player.isPlaying()) {
                    Logger.log(getTag(), "Player stopping");
                    player.setPlayWhenReady(false);
                    player.stop();
                }
                player.release();
                player = null;
            }
        }

        public final void startRendering(SurfaceHolder holder) {
            // Everything is caught. If `configureGl` throws for a device below ES2, no player is
            // started and the error is only printed.
            try {
                // configure gl view & renderer
                configureGl();

                // get current surface size
                final int width = holder.getSurfaceFrame().width();
                // The initial viewport comes from the holder's current frame. Later sizes arrive
                // through `onSurfaceChanged`.
                final int height = holder.getSurfaceFrame().height();

                // set viewport
                renderer.setScreenSize(width, height);

                // start player
                startPlayer();

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public final void stopRendering() {
            try {
                // stop player
                stopPlayer();

                // release gl
                glView.detachGlView();

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public final void updateOffsets(float xOffset, float yOffset) {
            // offsets are ignored
        }

        public final void updateViewport(int width, int height) {
            try {
                // Called on every surface size change; an exception here, such as a null renderer
                // before `configureGl` has run, is printed and ignored.
                renderer.setScreenSize(width, height);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public final void handleVisibility(boolean visible) {
            try {
                // Until `configureGl` has created a renderer, visibility changes are ignored.
                if (renderer != null) {
                    if (visible) {
                        // GL is resumed before the player starts so frames have a running GL
                        // thread. On hide, the player is released before GL pauses.
                        glView.onResume();
                        startPlayer();
                    } else {
                        stopPlayer();
                        glView.onPause();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            if(!isPreview()) {
                EventBus.getDefault().postSticky(new ScreenStateEvent(true));
                // Non-preview engines switch off offset callbacks. Preview engines still receive
                // them, but `updateOffsets` ignores them.
                setOffsetNotificationsEnabled(false);
            }
        }

        @Override
        public void onDestroy() {
            try {
                if (!isPreview()) {
                    // Sticky events let subscribers that register later still get the latest
                    // screen state.
                    EventBus.getDefault().postSticky(new ScreenStateEvent(false));
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }

            super.onDestroy();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            updateOffsets(xOffset, yOffset);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            updateViewport(width, height);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
            super.onSurfaceCreated(surfaceHolder);
            startRendering(surfaceHolder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
            super.onSurfaceDestroyed(surfaceHolder);
            stopRendering();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            handleVisibility(visible);
        }

        public class GlWallpaperView extends GLSurfaceView {
            public GlWallpaperView(Context context) {
                super(context);
            }

            public void detachGlView() {
                super.onDetachedFromWindow();
            }

            @Override
            public SurfaceHolder getHolder() {
                // `GLSurfaceView` gets its holder through `getHolder`, so returning the engine's
                // holder makes it draw on the wallpaper surface and receive that surface's
                // callbacks instead of its own.
                return WallpaperEngine.this.getSurfaceHolder(); // returns wallpaper surface holder
            }
        }
    }
}
