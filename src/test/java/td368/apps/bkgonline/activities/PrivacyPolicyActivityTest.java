/*
 * Checks the privacy-policy screen under Robolectric. Its WebView loads the policy page, the
 * progress wheel follows the page client's start and finish callbacks, other links are
 * intercepted, and back finishes the activity. A hidden action is tested as well: five taps on
 * btnGetId open a password dialog only when Remote Config holds ERC_PW_GET_ID. Entering that
 * value, even with surrounding spaces, copies the Android device id to the clipboard.
 */
package td368.apps.bkgonline.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Xml;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

import apps.bkgonline.R;
import apps.bkgonline.RemoteConfig;
import td368.apps.bkgonline.app.MyApplication;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    private PrivacyPolicyActivity open() {
        Context context = RuntimeEnvironment.getApplication();
        // Each call builds a fresh activity through setup(), so tap counts never carry over
        // between tests.
        return Robolectric.buildActivity(PrivacyPolicyActivity.class, new Intent(context, PrivacyPolicyActivity.class)).setup().get();
    }

    private static void tapGetId(PrivacyPolicyActivity activity, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(R.id.btnGetId).performClick();
        }
        // All taps run first, then a single idle lets any dialog they posted appear.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageLoadsWithTheWheelAndBackFinishes() {
        PrivacyPolicyActivity activity = open();
        WebView webView = activity.findViewById(R.id.wvContent);
        // The WebView loads the policy address that the start sets up.
        assertEquals("https://policy.example/privacy-policy", shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "https://policy.example/privacy-policy", null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        client.onPageFinished(webView, "https://policy.example/privacy-policy");
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        // Returning true means the client handles other addresses itself instead of letting the
        // WebView navigate to them.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/"));

        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fifthTapWithTheRemoteValueOpensTheDialogAndTheMatchCopiesTheDeviceId() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<defaultsMap><entry><key>ERC_PW_GET_ID</key><value>open-sesame</value></entry></defaultsMap>"));
        RemoteConfig.getInstance().setDefaults(parser);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "policy-device");
        // Resetting the static id makes getAndroidDeviceId use the ANDROID_ID set just above
        // rather than an earlier value.
        MyApplication.deviceId = null;
        PrivacyPolicyActivity activity = open();

        tapGetId(activity, 4);
        // Four taps are not enough; no dialog has been shown yet.
        assertNull(ShadowDialog.getLatestDialog());
        tapGetId(activity, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.edValue)).setText(" open-sesame ");
        // The value is typed with spaces around it and still accepted, so the dialog closes and
        // the id is copied.
        dialog.findViewById(R.id.btnOk).performClick();
        assertFalse(dialog.isShowing());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("policy-device", MyApplication.getAndroidDeviceId());
        // The clipboard's first item carries exactly the device id.
        assertEquals(MyApplication.getAndroidDeviceId(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void withoutTheRemoteValueTheFifthTapOpensNoDialog() {
        PrivacyPolicyActivity activity = open();
        // With no ERC_PW_GET_ID default seeded in this test, even the fifth tap opens nothing.
        tapGetId(activity, 5);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
