/*
 * Runs the live video wallpaper service's engine through its lifecycle without a real wallpaper
 * host. A helper builds each engine and attaches a preview or home-screen host to it. Then the
 * test drives surface, visibility and destroy callbacks by hand. It checks the renderer choice,
 * the player's source, volume and lifetime, and the sticky ScreenStateEvent that the engine posts
 * on the default EventBus.
 */
package td368.apps.bkgonline.videorcm.livevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;

import apps.bkgonline.Gles3Renderer;
import apps.bkgonline.PreferencesHelper;
import apps.bkgonline.ScreenStateEvent;

@RunWith(RobolectricTestRunner.class)
public class VWPServiceTest {

    /**
     * Creates an engine and attaches it as the wallpaper host does. The host's own attach path needs
     * WallpaperManager, which Robolectric cannot load on SDK 35, so the engine gets a bare host record.
     */
    private static VWPService.WallpaperEngine createEngine(VWPService service, boolean preview) throws Exception {
        VWPService.WallpaperEngine engine = (VWPService.WallpaperEngine) service.onCreateEngine();
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        // "theUnsafe" is a static field, so get(null) reads it.
        Object unsafe = unsafeField.get(null);
        // allocateInstance builds the host object without running any constructor, so mIsPreview
        // is the only field set on it, and it is what the engine's preview check reads.
        Object host = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe,
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(host, "mIsPreview", preview);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", host);
        // The engine's own onCreate is then called directly, as the host would call it.
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    @Test
    public void homeScreenEnginePlaysTheSavedVideoAndPostsItsState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x30000 reports OpenGL
        // ES 3.0, which the test expects to lead to Gles3Renderer.
        gl.reqGlEsVersion = 0x30000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        File video = new File(app.getFilesDir(), "MyVideoDL/clip.mp4");
        // The saved info gives the path ("p") and size ("w", "h"); the engine is expected to play
        // this path as a file Uri.
        PreferencesHelper.getInstance(app).putString("live_wp_vwp_current_info",
                new JSONObject().put("p", video.getPath()).put("w", 720).put("h", 1280).toString());
        // The default EventBus lives for the whole process, so a sticky event left by another test
        // would otherwise be read below.
        EventBus.getDefault().removeAllStickyEvents();

        ServiceController<VWPService> controller = Robolectric.buildService(VWPService.class).create();
        VWPService.WallpaperEngine engine = createEngine(controller.get(), false);
        // Creating a home-screen engine posts an active state right away, before any surface
        // exists.
        assertTrue(EventBus.getDefault().getStickyEvent(ScreenStateEvent.class).active);

        engine.onSurfaceCreated(engine.getSurfaceHolder());
        assertTrue(engine.renderer instanceof Gles3Renderer);
        assertEquals(Uri.fromFile(video), engine.player.getCurrentMediaItem().localConfiguration.uri);
        // The wallpaper plays muted.
        assertEquals(0f, engine.player.getVolume(), 0f);
        // The renderer draws frames from the same player the engine owns.
        assertSame(engine.player, engine.renderer.sourcePlayer);

        // Hiding the wallpaper releases the player, and showing it again builds a new one.
        engine.onVisibilityChanged(false);
        assertNull(engine.player);
        engine.onVisibilityChanged(true);
        assertNotNull(engine.player);

        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertNull(engine.player);
        engine.onDestroy();
        // Destroying the engine replaces the sticky state with an inactive one.
        assertFalse(EventBus.getDefault().getStickyEvent(ScreenStateEvent.class).active);

        // a preview engine (the picker's) leaves the state alone
        createEngine(controller.get(), true);
        assertFalse(EventBus.getDefault().getStickyEvent(ScreenStateEvent.class).active);
        // Tears down the service that both engines were created from.
        controller.destroy();
    }
}
