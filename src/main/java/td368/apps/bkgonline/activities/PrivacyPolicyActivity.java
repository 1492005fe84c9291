/*
 * Shows a remote privacy-policy page in a WebView and hides a dialog behind repeated taps on the
 * get-id button. Every fifth tap calls showPasswordDialog, which opens only when loadPassword
 * returns a non-empty value from RemoteConfig. Entering exactly that value copies the device's
 * ANDROID_ID to the clipboard. The password is cached in a field after the first non-empty read.
 */
package td368.apps.bkgonline.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import apps.bkgonline.R;
import apps.bkgonline.ConfigKey;
import td368.apps.bkgonline.views.ProgressWheel;
import apps.bkgonline.CustomDialog;
import apps.bkgonline.RemoteConfig;

public class PrivacyPolicyActivity extends Activity {
    public final void showPasswordDialog() {
        try {
            String password = loadPassword();
            // With no remote password available the dialog never appears, so the taps do nothing.
            if (TextUtils.isEmpty(password)) {
                return;
            }
            if (dialog == null) {
                dialog = new CustomDialog(this, R.layout.dialog_ed_local_config, true);
                valueInput =  dialog.findViewById(R.id.edValue);
                dialog.findViewById(R.id.btnCancel).setOnClickListener(view -> {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                dialog.findViewById(R.id.btnOk).setOnClickListener(view -> {
                    try {
                        if (valueInput.length() > 0) {
                            String value = valueInput.getText().toString().trim();
                            // The value is compared against loadPassword again; a wrong or
                            // differently cased entry just closes the dialog without copying
                            // anything.
                            if (loadPassword().equals(value)) {
                                try {
                                    ClipboardManager cbMgr = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("id",
                                            Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                                    cbMgr.setPrimaryClip(clip);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public String password;
    public final String loadPassword() {
        // RemoteConfig is queried only while the cached value is empty, so once a password is
        // read, later remote changes are not seen by this activity.
        if (TextUtils.isEmpty(password)) {
            try {
                RemoteConfig remoteConfig = RemoteConfig.getInstance();
                password = remoteConfig.getString(ConfigKey.ERC_PW_GET_ID.remoteKey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return password;
    }
    public ProgressWheel progressWheel;
    public Dialog dialog;
    public EditText valueInput;
    public int clickCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_policy);

        findViewById(R.id.btnBack).setOnClickListener(v -> {finish();});
        progressWheel = findViewById(R.id.progress);

        WebView webView = findViewById(R.id.wvContent);
        webView.setWebViewClient(new PolicyWebClient());
        webView.loadUrl("https://policy.example/privacy-policy");

        findViewById(R.id.btnGetId).setOnClickListener(v -> {
            // The counter is never reset, so taps 5, 10, 15 and so on each open the dialog.
            clickCount++;
            // every fifth tap opens the hidden dialog
            if (clickCount > 0 && clickCount % 5 == 0) {
                showPasswordDialog();
            }
        });
    }

    public class PolicyWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The spinner is visible while a page loads and is hidden again in onPageFinished.
            if (progressWheel != null) {
                progressWheel.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (progressWheel != null) {
                progressWheel.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true cancels every navigation started from inside the page, so links do
            // not load and the WebView stays on the policy page.
            return true;
        }
    }
}
