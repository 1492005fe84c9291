/*
 * Drives the local-config editor under Robolectric. Each test opens the activity, waits for its
 * background load to publish an adapter, then lays out the list so that row views exist. Before
 * each test, the Remote Config defaults are seeded with ERC_VER_APP_INT at 3. That value is what
 * the rows, the remote copy and the saved file are checked against. The first test edits one row
 * through its dialog and saves. The second sets a value directly, copies the remote values back
 * and fetches while the loading dialog shows.
 */
package td368.apps.bkgonline.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Xml;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.StringReader;
import java.util.function.BooleanSupplier;

import apps.bkgonline.ConfigFileUtils;
import apps.bkgonline.ConfigKey;
import apps.bkgonline.R;
import apps.bkgonline.RemoteConfig;

@RunWith(RobolectricTestRunner.class)
public class EditLocalConfigActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The application context builds the editor's intent and gives the files directory where
        // the saved config is read back.
        context = RuntimeEnvironment.getApplication();
        XmlPullParser parser = Xml.newPullParser();
        // The single default entry makes ERC_VER_APP_INT read 3, the value the rows and the remote
        // copy are later compared to.
        parser.setInput(new StringReader("<defaultsMap><entry><key>ERC_VER_APP_INT</key><value>3</value></entry></defaultsMap>"));
        // Seeding here, before any activity opens, means the editor's first load already sees 3.
        RemoteConfig.getInstance().setDefaults(parser);
    }

    /** Runs the main looper until the editor's background work (TaskRunner) has answered. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 250 times with a 20 ms sleep, about 5 seconds in all. The sleep lets
        // background work run, and idle() then delivers whatever it posted to the main looper.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test when the condition never held within the budget, instead of going on with
        // a half-loaded editor.
        assertTrue(done.getAsBoolean());
    }

    private EditLocalConfigActivity open() throws InterruptedException {
        EditLocalConfigActivity activity = Robolectric.buildActivity(EditLocalConfigActivity.class,
                new Intent(context, EditLocalConfigActivity.class)).setup().get();
        // The adapter is only set once the background load answers, so looking up rows before this
        // would find nothing.
        waitFor(() -> activity.adapter != null);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Measuring and laying out at a tall 8000 pixels binds many rows at once. Without a
        // layout, findViewHolderForAdapterPosition returns null for every position.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 8000);
        return activity;
    }

    private static TextView rowView(EditLocalConfigActivity activity, int position, int id) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The holder is null for a row that the last layout did not bind, which is why callers lay
        // out again after scrolling or changing data.
        return recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void listsEveryKeyEditsOneAndSaveWritesTheFileAndRestartsTheSplash() throws Exception {
        EditLocalConfigActivity activity = open();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // There is one row per ConfigKey constant, so a key's ordinal is its row position, as the
        // lines below rely on.
        assertEquals(ConfigKey.values().length, recycler.getAdapter().getItemCount());
        int verApp = ConfigKey.ERC_VER_APP_INT.ordinal();
        recycler.scrollToPosition(verApp);
        // Scrolling alone binds nothing here; this second layout makes the scrolled-to row
        // available.
        recycler.layout(0, 0, 480, 8000);
        assertEquals("ERC_VER_APP_INT-> ", rowView(activity, verApp, R.id.tvName).getText().toString());
        assertEquals("3", rowView(activity, verApp, R.id.tvValue).getText().toString());

        // Clicking the row opens the edit dialog, whose title is the bare key without the "-> "
        // suffix.
        recycler.findViewHolderForAdapterPosition(verApp).itemView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("ERC_VER_APP_INT", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edValue)).setText("5");
        dialog.findViewById(R.id.btnOk).performClick();
        // Idling runs the change posted by OK, and the layout that follows rebinds the row so it
        // shows 5.
        shadowOf(Looper.getMainLooper()).idle();
        recycler.layout(0, 0, 480, 8000);
        assertEquals("5", rowView(activity, verApp, R.id.tvValue).getText().toString());

        activity.findViewById(R.id.btnSaveAnRestart).performClick();
        // The file is read only after the activity finishes, so the save has already been written
        // when it is opened.
        waitFor(activity::isFinishing);
        JSONObject saved = ConfigFileUtils.readJson(new File(context.getFilesDir(), "myDataConfig.json"));
        assertEquals(5L, saved.getLong("ERC_VER_APP_INT"));
        // The saved object holds every key, not only the one that was edited.
        assertEquals(ConfigKey.values().length, saved.length());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());

        // the editor opened again reads the saved file
        assertEquals("5", rowView(open(), verApp, R.id.tvValue).getText().toString());
    }

    @Test
    public void copyRemoteDropsTheEditsAndAFailedFetchHidesTheLoading() throws Exception {
        EditLocalConfigActivity activity = open();
        // Selecting the row's item directly skips the click and dialog used in the other test;
        // applyValue then writes into that selected item.
        activity.selectedItem = activity.adapter.getItem(ConfigKey.ERC_VER_APP_INT.ordinal());
        activity.applyValue("7");
        assertEquals("7", activity.getValue("ERC_VER_APP_INT"));

        activity.findViewById(R.id.btnCopyRemoteData).performClick();
        // Copying the remote data discards the local 7 and brings back the seeded 3.
        assertEquals("3", activity.getValue("ERC_VER_APP_INT"));

        activity.findViewById(R.id.btnFetchRemoteData).performClick();
        // The loading dialog is already showing right after the click, before the fetch answers.
        assertTrue(activity.loadingDialog.isShowing());
        // Idling delivers the fetch's failure, which hides the dialog while the config stays set.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.loadingDialog.isShowing());
        assertNotNull(activity.config);
    }
}
