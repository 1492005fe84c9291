// Build scaffold, not app code: the real SplashActivity (src/main/java) joins the compile set with the start
// issue. Until then this stands in for it so that EditLocalConfigActivity, which restarts the splash,
// compiles. The pom copies it only while the real file is left out; delete it when the real one comes in.
package td368.apps.bkgonline.activities;

import android.app.Activity;

public class SplashActivity extends Activity {
}
