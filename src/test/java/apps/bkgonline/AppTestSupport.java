package apps.bkgonline;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowChoreographer;

import photoserver.PhotoServer;

/**
 * For tests and the launcher that begin behind the splash, installer check included: the photo
 * server stand-in, the settings the splash saves from the default config, and a stepwise wait on
 * the main looper (the splash's LoadingBall animates for ever, so a looper never runs dry).
 * Usage: {@code AppTestSupport.beginBehindInstallerCheck(context);} then
 * {@code Robolectric.buildActivity(MainActivity.class).setup()} and
 * {@code AppTestSupport.idleUntil(() -> ..., 10000)}.
 */
public final class AppTestSupport {
    private static PhotoServer server;

    private AppTestSupport() {
    }

    /** Starts the photo server stand-in (port 8765, stubs/server-data) once for this JVM. */
    public static synchronized void startServer() throws IOException {
        if (server != null) return;
        try {
            server = PhotoServer.start();
        } catch (BindException e) {
            // another JVM of this checkout serves the same folder on the port already
            System.out.println("Photo server: port in use, the running server is used");
        }
    }

    /**
     * Saves every config value as the splash does after its checks, in one batch: Remote Config's
     * defaults (R.xml.default_config, read by the stand-in and RemoteConfigSource), each as the
     * typed entry the splash saves it with, and the hidden type (1 under hidden mode or temporary
     * disable, else -1: none; the splash refines it by country and day counts).
     */
    public static void seedSplashSettings(Context context) {
        RemoteConfig remoteConfig = RemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.default_config);
        RemoteConfigSource source = new RemoteConfigSource(remoteConfig);
        SharedPreferences.Editor editor = PreferencesHelper.getInstance(context).prefs.edit();
        for (ConfigKey key : ConfigKey.values()) {
            String name = key.name();
            PrefEntry entry;
            if (name.endsWith("_BOOL")) entry = new BoolPref(key, source.getBool(key));
            // the splash saves the daily interval, though named _INT, as hours in a float
            else if (name.endsWith("_DOUBLE") || key == ConfigKey.ERC_INTERVAL_TIME_DL_DAILY_INT) entry = new FloatSetting(key, source.getFloat(key));
            else if (name.endsWith("_INT")) entry = new IntParam(key, source.getInt(key));
            else entry = new StringSetting(key, source.getString(key));
            entry.writeTo(editor);
        }
        boolean hidden = source.getBool(ConfigKey.ERC_IS_HIDDEN_BOOL) || source.getBool(ConfigKey.ERC_TMP_DIS_BOOL);
        new IntParam("max_type_hidden", hidden ? 1 : -1).writeTo(editor);
        editor.commit();
    }

    /**
     * Lets view frames run only as the looper's clock moves on (idleFor, idleUntil), as frames wait
     * for the display on a device. The splash's LoadingBall animates for ever, and frames that run
     * at once, Robolectric's default, never let a looper's idle end, not even inside setup().
     */
    public static void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    /**
     * The state the splash leaves once its checks have passed: settings saved, server running, the
     * database open (the splash's data sync opens it before any screen's loads run side by side).
     */
    public static void beginBehindInstallerCheck(Context context) throws IOException {
        endEarlierTestsWork();
        BkgDatabase.getInstance(context);
        framesFollowTheClock();
        startServer();
        seedSplashSettings(context);
    }

    /**
     * For a test's start: runs the main looper until no other thread is in the app's code (an
     * earlier test's downloads and database writes) or 5 s have passed, then closes the database
     * handle that BkgDatabase shares statically, so that this test opens its own.
     */
    public static void endEarlierTestsWork() {
        idleUntil(() -> {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                if (thread.getKey() == Thread.currentThread()) continue;
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getClassName().contains("apps.bkgonline.")) return false;
                }
            }
            return true;
        }, 5000);
        if (BkgDatabase.database != null) BkgDatabase.database.close();
        BkgDatabase.database = null;
        BkgDatabase.instance = null;
    }

    /**
     * Runs the main looper in 50 ms steps of its clock, giving background threads (downloads,
     * TaskRunner, coroutines) real time in between, until done holds or timeoutMs of real time
     * has passed. Returns done's last answer.
     */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return done.getAsBoolean();
            }
        }
    }
}
