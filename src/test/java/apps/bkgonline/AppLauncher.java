package apps.bkgonline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import td368.apps.bkgonline.activities.MainActivity;

/**
 * Starts the app under Robolectric, its host here, and prints the screen it reaches:
 * {@code mvn -B test -Dtest=AppLauncher#start} from the manifest's launcher intent, and
 * {@code mvn -B test -Dtest=AppLauncher#startBehindInstallerCheck} from behind the splash's checks.
 * Where Robolectric draws natively (x86-64, macOS), each also writes a PNG of that screen to target/.
 */
@RunWith(AppLauncher.Runner.class)
public class AppLauncher {
    private static final long WAIT_MS = 20000;

    /** Robolectric's runner, drawing natively where its native runtime exists. */
    public static class Runner extends RobolectricTestRunner {
        static {
            if (canRender()) System.setProperty("robolectric.graphicsMode", "NATIVE");
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    static boolean canRender() {
        String arch = System.getProperty("os.arch");
        return arch.equals("amd64") || arch.equals("x86_64") || System.getProperty("os.name").startsWith("Mac");
    }

    /** As the host starts the app: the photo server up, then the launcher intent, until a dialog, a finish or another screen. */
    public static Activity launch() throws Exception {
        AppTestSupport.framesFollowTheClock();
        AppTestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        AppTestSupport.idleUntil(() -> activity.isFinishing() || dialog() != null
                || shadowOf(activity).peekNextStartedActivity() != null, WAIT_MS);
        return activity;
    }

    /** Behind the installer check: the splash's settings saved and the server up, then MainActivity until photos show. */
    public static MainActivity launchBehindInstallerCheck() throws Exception {
        AppTestSupport.beginBehindInstallerCheck(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idleUntil(() -> photoCells(main) > 0 && photosDrawn(main) == photoCells(main), WAIT_MS);
        return main;
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        Dialog dialog = dialog();
        Intent next = shadowOf(activity).peekNextStartedActivity();
        System.out.println("Screen reached: " + activity.getClass().getSimpleName()
                + (dialog != null ? ", dialog " + texts(dialog.getWindow().getDecorView()) : "")
                + (next != null ? ", starting " + next : "")
                + (activity.isFinishing() ? ", finishing" : ""));
        writePng(activity, dialog, "start.png");
    }

    @Test
    public void startBehindInstallerCheck() throws Exception {
        MainActivity main = launchBehindInstallerCheck();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        TextView album = main.findViewById(R.id.tvCurrentAlbumRcm);
        RecyclerView photos = photoList(main);
        System.out.println("Screen reached: MainActivity, home tabs " + titles
                + (tabs != null && tabs.getSelectedTabPosition() >= 0 ? ", on " + titles.get(tabs.getSelectedTabPosition()) : "")
                + ", album \"" + (album != null ? album.getText() : "") + "\", "
                + (photos != null && photos.getAdapter() != null ? photos.getAdapter().getItemCount() : 0) + " list items, "
                + photosDrawn(main) + " of " + photoCells(main) + " photo cells on screen drawn");
        writePng(main, dialog(), "start-behind-installer-check.png");
    }

    /** The dialog on show, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The Photos tab's list: the recycler beside the current album's title. */
    public static RecyclerView photoList(Activity activity) {
        View view = activity.findViewById(R.id.tvCurrentAlbumRcm);
        while (view != null && view.findViewById(R.id.recycler) == null) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view == null ? null : view.findViewById(R.id.recycler);
    }

    /** How many of the Photos tab's photo cells show their image. */
    public static int photosDrawn(Activity activity) {
        return countPhotos(photoList(activity), true);
    }

    /** How many photo cells the Photos tab has laid out. */
    public static int photoCells(Activity activity) {
        return countPhotos(photoList(activity), false);
    }

    private static int countPhotos(View view, boolean drawnOnly) {
        if (view == null) return 0;
        if (view.getId() == R.id.item_list_home_image) return !drawnOnly || ((ImageView) view).getDrawable() != null ? 1 : 0;
        int count = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) count += countPhotos(((ViewGroup) view).getChildAt(i), drawnOnly);
        }
        return count;
    }

    /** The texts shown in view and its children, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The screen, with the dialog (if any) centred over it, as target/name. */
    private static void writePng(Activity activity, Dialog dialog, String name) throws Exception {
        if (!canRender()) return;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame for the latest window
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getPath());
    }
}
