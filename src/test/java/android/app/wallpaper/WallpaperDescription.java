package android.app.wallpaper;

/**
 * Test-only: an Android 16 (API 36) class that Robolectric 4.18.1's ShadowWallpaperManager names in
 * its method signatures. SDK 35's android-all lacks it, so without this empty class
 * android.app.WallpaperManager fails to initialize under Robolectric (NoClassDefFoundError while
 * the shadow's methods are resolved). Nothing on SDK 35 uses it.
 */
public final class WallpaperDescription {
}
