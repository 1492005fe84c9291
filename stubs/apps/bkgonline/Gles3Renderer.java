// Stand-in for the app's GLES 3.0 video renderer of the live wallpaper (absent; see
// WallpaperRenderer): it clears the surface through GLES30 and draws no video.
package apps.bkgonline;

import android.content.Context;
import android.opengl.GLES30;

public class Gles3Renderer extends WallpaperRenderer {
    public Gles3Renderer(Context context) {
        super(context);
    }

    @Override
    protected void clearSurface() {
        GLES30.glClearColor(0f, 0f, 0f, 1f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
    }
}
