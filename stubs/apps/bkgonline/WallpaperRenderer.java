// Stand-in for the app's GL video renderer of the live wallpaper (VWPService), which is absent; a
// renderer is not rebuilt here. It accepts VWPService's calls (screen size, video size, source
// player) and clears the wallpaper surface on every frame; it draws no video.
package apps.bkgonline;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.google.android.exoplayer2.ExoPlayer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class WallpaperRenderer implements GLSurfaceView.Renderer {
    public final Context context;
    public int screenWidth, screenHeight;
    public int videoWidth, videoHeight, videoRotation;
    public ExoPlayer sourcePlayer;

    public WallpaperRenderer(Context context) {
        this.context = context;
    }

    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public void setVideoSize(int width, int height, int rotation) {
        videoWidth = width;
        videoHeight = height;
        videoRotation = rotation;
    }

    public void setSourcePlayer(ExoPlayer player) {
        sourcePlayer = player;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        setScreenSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        clearSurface();
    }

    /** Clears the surface to black through this renderer's GLES version. */
    protected abstract void clearSurface();
}
