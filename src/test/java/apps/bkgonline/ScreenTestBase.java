package apps.bkgonline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import td368.apps.bkgonline.activities.MainActivity;

/**
 * MainActivity as the splash leaves it once its checks have passed (its settings saved, the first
 * album data loaded from the photo server), and a walk through its screens.
 */
public abstract class ScreenTestBase {
    protected MainActivity main;
    /** Runs once the first album data is in the database, before MainActivity starts. */
    protected Runnable beforeHome = () -> { };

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
        beforeHome.run();
        controller.setup();
        await(HomeFragment.class);
    }

    /** Two photos before the first ad page, then three between: album 0's four photos page as P P A P P. */
    protected void startWithAdPages(Object... config) throws Exception {
        Object[] all = new Object[config.length + 4];
        all[0] = ConfigKey.ERC_START_INDEX_NATIVE_GRID_INT;
        all[1] = 2;
        all[2] = ConfigKey.ERC_NUM_SHOW_NATIVE_GRID_INT;
        all[3] = 3;
        System.arraycopy(config, 0, all, 4, config.length);
        start(all);
    }

    /** The album pager as a tap on the Photos grid opens it. */
    protected PhotoListFragment albumPager(int position) {
        main.showPhotoCategory(position);
        PhotoListFragment pager = await(PhotoListFragment.class);
        await(() -> pager.adapter.getCount() > 0);
        return pager;
    }

    /** Album 0's four photos saved in the photo folder, My downloads listing them, and the pager a tap there opens. */
    protected DetailPhotoFragment savedPhotoPager(int position) throws Exception {
        main.getPhotoDir().mkdirs();
        for (int i = 0; i < 4; i++) {
            Files.copy(new File("stubs/server-data/img/a0-" + i + ".png").toPath(), new File(main.getPhotoDir(), "a0-" + i + ".png").toPath());
        }
        main.showWallpaperSet(null);
        await(() -> shown() instanceof DownloadFragment && main.getPhotoCount() > 0);
        main.showDetailFragment(position, null);
        DetailPhotoFragment pager = await(DetailPhotoFragment.class);
        await(() -> pager.pagerAdapter.getCount() > 0);
        return pager;
    }

    protected static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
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
