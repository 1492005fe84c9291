package apps.bkgonline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import td368.apps.bkgonline.activities.MainActivity;

/**
 * MainActivity as the splash leaves it once its checks have passed (its settings saved, the first
 * album data loaded from the photo server), and a walk through its screens.
 */
public abstract class ScreenTestBase {
    protected MainActivity main;

    /** Starts on the home screen; config holds key, value pairs that the remote config would give. */
    protected void start(Object... config) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        main = controller.get();
        AppTestSupport.beginBehindInstallerCheck(main);
        for (int i = 0; i < config.length; i += 2) {
            PreferencesHelper.getInstance(main).putInt(((ConfigKey) config[i]).key, (Integer) config[i + 1]);
        }
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        new PhotoRcmLoader().checkDlDataRcmPhoto(main, 0, loaded::set);
        await(() -> loaded.get() != null);
        controller.setup();
        await(HomeFragment.class);
    }

    @After
    public void closeDatabase() {
        if (main != null) {
            BkgDatabase.getInstance(main).close();
            BkgDatabase.instance = null;
        }
    }

    protected Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainFrameContent);
    }

    protected static void await(BooleanSupplier done) {
        assertTrue(AppTestSupport.idleUntil(done, 10000));
    }

    /** Waits until a screen of this type is shown with its view, and returns it. */
    protected <T extends Fragment> T await(Class<T> screen) {
        await(() -> screen.isInstance(shown()) && shown().getView() != null);
        return screen.cast(shown());
    }

    /** Lets background work end and the looper run for about ms of real time. */
    protected static void settle(long ms) {
        AppTestSupport.idleUntil(() -> false, ms);
    }

    protected static void clockFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void click(Fragment screen, int id) {
        screen.requireView().findViewById(id).performClick();
        settle(300);
    }
}
