package apps.bkgonline;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.List;

/**
 * Base of every activity: preference and config accessors over the app's one preference store
 * (PreferencesHelper's), the background task runner, fragment replacement, dialogs and toasts.
 * Config values are the ones the splash saved, under {@link ConfigKey#key}.
 */
public abstract class CoreActivity extends AppCompatActivity {
    /** Code of the screen on show: 0 home, 4 favourites, 7 downloads (see MainActivity.setActivityTag). */
    public int currentFragment;
    public TaskRunner taskRunner;
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public SharedPreferences getPrefs() {
        return PreferencesHelper.getInstance(this).prefs;
    }

    public Context getActivityContext() {
        return this;
    }

    public boolean getBoolPref(String key) {
        return getBoolPref(key, false);
    }

    public boolean getBoolPref(String key, boolean defValue) {
        try {
            return getPrefs().getBoolean(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public void putBoolPref(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    public int getIntPref(String key) {
        return getIntPref(key, 0);
    }

    public int getIntPref(String key, int defValue) {
        try {
            return getPrefs().getInt(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public void putIntPref(String key, int value) {
        getPrefs().edit().putInt(key, value).apply();
    }

    public long getLongPref(String key) {
        return getLongPref(key, 0L);
    }

    public long getLongPref(String key, long defValue) {
        try {
            return getPrefs().getLong(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public void putLongPref(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    public void putStringPref(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    /** Saves all entries in one write. */
    public void putPrefs(PrefEntry... entries) {
        SharedPreferences.Editor editor = getPrefs().edit();
        for (PrefEntry entry : entries) entry.writeTo(editor);
        editor.apply();
    }

    public void putPrefs(List<? extends PrefEntry> entries) {
        putPrefs(entries.toArray(new PrefEntry[0]));
    }

    public boolean hasConfig(ConfigKey key) {
        return getPrefs().contains(key.key);
    }

    public String getConfigString(ConfigKey key) {
        try {
            return getPrefs().getString(key.key, "");
        } catch (ClassCastException e) {
            return "";
        }
    }

    public int getConfigInt(ConfigKey key) {
        return getConfigInt(key, 0);
    }

    public int getConfigInt(ConfigKey key, int defValue) {
        return getIntPref(key.key, defValue);
    }

    public boolean getConfigBool(ConfigKey key) {
        return getConfigBool(key, false);
    }

    public boolean getConfigBool(ConfigKey key, boolean defValue) {
        return getBoolPref(key.key, defValue);
    }

    public float getConfigFloat(ConfigKey key) {
        try {
            return getPrefs().getFloat(key.key, 0f);
        } catch (ClassCastException e) {
            return 0f;
        }
    }

    public TaskRunner getTaskExecutor() {
        if (taskRunner == null) taskRunner = new TaskRunner();
        return taskRunner;
    }

    public void runDelayed(long delayMs, Runnable task) {
        mainHandler.postDelayed(task, delayMs);
    }

    /** True while a fragment transaction may still be committed. */
    public boolean canChangeFragment() {
        return !isFinishing() && !isDestroyed() && !getSupportFragmentManager().isStateSaved();
    }

    public void replaceFragment(int containerId, Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** A message with an OK button; listener (may be null) runs when it goes away. */
    public void showMessageDialog(String message, boolean cancelable, DialogInterface.OnDismissListener listener) {
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(listener)
                .show();
    }

    /** True when the Play Store installed the app. */
    public boolean isInstalledFromStore() {
        try {
            return "com.android.vending".equals(getPackageManager().getInstallerPackageName(getPackageName()));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Whether this start or resume must leave for another screen; true when it did, and the caller
     * returns. No rule for it is known, so none applies.
     */
    public boolean checkRestart(long now, boolean atStart) {
        return false;
    }

    public boolean isMainScreen() {
        return false;
    }

    public String getScreenName() {
        return getClass().getSimpleName();
    }
}
