/*
 * Checks the config readers the app builds on. JsonConfig reads a JSON object. RemoteConfigSource
 * reads RemoteConfig, whose defaults are parsed from a small XML string. It also covers the
 * comparisons that pick the newer of two sources, and ConfigItem's default value and typed edits.
 * setUp loads the same defaults into the shared RemoteConfig instance before each test, and a key
 * missing from a source reads as empty text, false or zero.
 */
package apps.bkgonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Xml;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ConfigReaderTest {
    /** A small defaults file in the format of R.xml.default_config. */
    private static final String DEFAULTS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<defaultsMap>\n"
            + "  <entry><key>ERC_TMP_DIS_BOOL</key><value>true</value></entry>\n"
            + "  <entry>\n    <key>ERC_CONFIG_VERSION_DOUBLE</key>\n    <value>2.0</value>\n  </entry>\n"
            + "  <entry><key>ERC_INTERVAL_TIME_DL_DAILY_INT</key><value>1.5</value></entry>\n"
            + "  <entry><key>ERC_VER_APP_INT</key><value>3</value></entry>\n"
            + "  <entry><key>ERC_BLACKLIST1</key><value>id1$id2</value></entry>\n"
            + "  <entry><key>ERC_NEW_PACKAGE</key><value></value></entry>\n"
            + "</defaultsMap>\n";

    /**
     * The shared instance from getInstance, reloaded with DEFAULTS before each test.
     */
    private RemoteConfig remoteConfig;

    @Before
    public void setUp() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(DEFAULTS));
        remoteConfig = RemoteConfig.getInstance();
        // setDefaults also takes a parser, so the test needs no XML resource of its own.
        remoteConfig.setDefaults(parser);
    }

    @Test
    public void jsonConfigReadsTheFileAndMissingKeysAsEmpty() throws Exception {
        // Numbers and text stand in for each other: the string "2.5" is read as a float and 7 is
        // read as a long.
        JsonConfig file = new JsonConfig(new JSONObject("{\"ERC_VER_APP_INT\":5,\"ERC_TIME_DL_CONFIG_DOUBLE\":\"2.5\","
                + "\"ERC_IS_HIDDEN_BOOL\":true,\"ERC_CONFIG_VERSION_DOUBLE\":7,\"ERC_BLACKLIST2\":\"a$b\"}"));
        assertEquals(5, file.getInt(ConfigKey.ERC_VER_APP_INT));
        assertEquals(2.5f, file.getFloat(ConfigKey.ERC_TIME_DL_CONFIG_DOUBLE), 0f);
        assertTrue(file.getBool(ConfigKey.ERC_IS_HIDDEN_BOOL));
        assertEquals(7L, file.getLong(ConfigKey.ERC_CONFIG_VERSION_DOUBLE));
        // The key joined with the suffix, so ERC_BLACKLIST with "2" reads ERC_BLACKLIST2.
        assertEquals("a$b", file.getIndexedString(ConfigKey.ERC_BLACKLIST, "2"));

        // The XML defaults never reach JsonConfig, so absent keys read as empty or zero, and
        // ERC_TMP_DIS_BOOL is false here although it is true in DEFAULTS.
        assertEquals("", file.getIndexedString(ConfigKey.ERC_BLACKLIST, "1"));
        assertEquals("", file.getString(ConfigKey.ERC_NEW_PACKAGE));
        assertFalse(file.getBool(ConfigKey.ERC_TMP_DIS_BOOL));
        assertEquals(0, file.getInt(ConfigKey.ERC_TMP_VER_INT));
        assertEquals(0f, file.getFloat(ConfigKey.ERC_MAX_TIME_SAVE_STATE_DOUBLE), 0f);
    }

    @Test
    public void remoteConfigDefaultsReachTheSourceAndAFailedFetchKeepsThem() {
        RemoteConfigSource source = new RemoteConfigSource(remoteConfig);
        assertTrue(source.getBool(ConfigKey.ERC_TMP_DIS_BOOL));
        // The defaults' "2.0" reads as the long 2.
        assertEquals(2L, source.getLong(ConfigKey.ERC_CONFIG_VERSION_DOUBLE));
        // The daily interval, though named _INT, holds 1.5 and is read as a float.
        assertEquals(1.5f, source.getFloat(ConfigKey.ERC_INTERVAL_TIME_DL_DAILY_INT), 0f);
        assertEquals(3, source.getInt(ConfigKey.ERC_VER_APP_INT));
        assertEquals("id1$id2", source.getIndexedString(ConfigKey.ERC_BLACKLIST, "1"));
        assertEquals("", source.getString(ConfigKey.ERC_NEW_PACKAGE));
        // A key absent from the defaults reads as empty text.
        assertEquals("", source.getString(ConfigKey.ERC_PW_GET_ID));

        // as the splash does: the listener hears of the failure, and the defaults stay
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Task<Boolean>> done = new AtomicReference<>();
        remoteConfig.fetchAndActivate().addOnCompleteListener(activity, done::set);
        // Runs the main looper so that the completion listener is called.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(done.get());
        assertFalse(done.get().isSuccessful());
        // A new source over the same instance still reads the default 3 after the failed fetch.
        assertEquals(3, new RemoteConfigSource(RemoteConfig.getInstance()).getInt(ConfigKey.ERC_VER_APP_INT));
    }

    @Test
    public void comparisonsMakeTheNewerSourceWin() throws Exception {
        RemoteConfigSource remote = new RemoteConfigSource(remoteConfig);
        JsonConfig file = new JsonConfig(new JSONObject("{\"ERC_VER_APP_INT\":4,\"ERC_REQUIRE_VER_APP_INT\":0,"
                + "\"ERC_NEW_PACKAGE\":\"\",\"ERC_ENC_LIST_RCM_APP_JS_ARR\":\"[1]\",\"ERC_LIST_INTERS_AD_JS_ARR\":\"[2]\"}"));
        // The file's 4 beats the remote default 3, giving 1; with the sides swapped it gives -1.
        assertEquals(1, file.compareInt(remote, ConfigKey.ERC_VER_APP_INT));
        assertEquals(-1, remote.compareInt(file, ConfigKey.ERC_VER_APP_INT));
        // The remote has no such key, so it reads 0, the same as the file's 0.
        assertEquals(0, file.compareInt(remote, ConfigKey.ERC_REQUIRE_VER_APP_INT));

        // absent and empty text are the same; text beats none; the longer list wins
        assertEquals(0, file.compareString(remote, ConfigKey.ERC_NEW_PACKAGE));
        // Absent in both sources gives 0.
        assertEquals(0, file.compareString(remote, ConfigKey.ERC_ORDER_INTERS_AD));
        // The file has "[1]" and the remote has nothing, so text beats none: 1.
        assertEquals(1, file.compareString(remote, ConfigKey.ERC_ENC_LIST_RCM_APP_JS_ARR));
        assertEquals(-1, remote.compareString(file, ConfigKey.ERC_ENC_LIST_RCM_APP_JS_ARR));
        JsonConfig longer = new JsonConfig(new JSONObject("{\"ERC_ENC_LIST_RCM_APP_JS_ARR\":\"[1,2]\",\"ERC_LIST_INTERS_AD_JS_ARR\":\"[3]\"}"));
        // "[1]" against "[1,2]": the longer list wins, so the file loses with -1.
        assertEquals(-1, file.compareString(longer, ConfigKey.ERC_ENC_LIST_RCM_APP_JS_ARR));
        // "[2]" and "[3]" are the same length; the test asks only for a nonzero answer that flips
        // sign when the sides are swapped.
        int sameLength = file.compareString(longer, ConfigKey.ERC_LIST_INTERS_AD_JS_ARR);
        assertEquals(1, Math.abs(sameLength));
        assertEquals(-sameLength, longer.compareString(file, ConfigKey.ERC_LIST_INTERS_AD_JS_ARR));
    }

    @Test
    public void configItemStartsFromTheRemoteDefaultAndTakesOnlyValuesOfItsKind() throws Exception {
        ConfigItem flag = new ConfigItem(0, ConfigKey.ERC_TMP_DIS_BOOL);
        ConfigItem hours = new ConfigItem(1, ConfigKey.ERC_INTERVAL_TIME_DL_DAILY_INT);
        ConfigItem pkg = new ConfigItem(2, ConfigKey.ERC_NEW_PACKAGE);
        // Defaults take their type from the remote defaults and the key's suffix: Boolean true,
        // the Double 1.5 for the daily interval, and empty text.
        assertEquals(Boolean.TRUE, flag.defaultValue);
        assertEquals(1.5, hours.defaultValue);
        assertEquals("", pkg.defaultValue);
        // A key absent from the defaults defaults to 0L.
        assertEquals(0L, new ConfigItem(3, ConfigKey.ERC_TMP_VER_INT).defaultValue);

        JSONObject config = new JSONObject();
        // "maybe" is not a boolean, so nothing is written and the call returns false.
        assertFalse(flag.updateValue(config, "maybe"));
        // "false" differs from the current value, so it is written and the call reports a change.
        assertTrue(flag.updateValue(config, "false"));
        // Writing the same value again reports no change.
        assertFalse(flag.updateValue(config, "false"));
        assertFalse(hours.updateValue(config, "six"));
        // "six" was refused as not a number; "6" is taken and reads back as 6.
        assertTrue(hours.updateValue(config, "6"));
        assertTrue(pkg.updateValue(config, "com.example.next"));
        JsonConfig edited = new JsonConfig(config);
        assertFalse(edited.getBool(ConfigKey.ERC_TMP_DIS_BOOL));
        assertEquals(6f, edited.getFloat(ConfigKey.ERC_INTERVAL_TIME_DL_DAILY_INT), 0f);
        assertEquals("com.example.next", edited.getString(ConfigKey.ERC_NEW_PACKAGE));

        // Writes the remote value (true from DEFAULTS) back over the edited false.
        flag.copyFromRemote(config, remoteConfig);
        assertTrue(new JsonConfig(config).getBool(ConfigKey.ERC_TMP_DIS_BOOL));
    }
}
