// Stand-in for the app's GLES 2.0 video renderer of the live wallpaper (absent; see
// WallpaperRenderer): it clears the surface through GLES20 and draws no video.
package apps.bkgonline;

import android.content.Context;
import android.opengl.GLES20;

public class Gles2Renderer extends WallpaperRenderer {
    public Gles2Renderer(Context context) {
        super(context);
    }

    @Override
    protected void clearSurface() {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
