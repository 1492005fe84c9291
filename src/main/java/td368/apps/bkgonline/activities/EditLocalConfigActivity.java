/*
 * Shows one row per config key, lets the user edit the values, reset them from remote values and
 * save them as JSON in app storage. onCreate starts loadConfig, which reads the saved file on a
 * background task. When that finishes, it sets config (or builds defaults from each item's
 * defaultValue) and only then builds the RecyclerView, so the adapter exists only after loading.
 * Tapping a row stores it in selectedItem and opens a single reused edit dialog, whose OK button
 * passes the text to applyValue; that writes into the shared config and redraws the row. Saving
 * writes config to disk and returns to SplashActivity, as Back does.
 */
package td368.apps.bkgonline.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

import apps.bkgonline.R;
import apps.bkgonline.BackgroundTask;
import apps.bkgonline.ConfigItem;
import apps.bkgonline.ConfigSettings;
import apps.bkgonline.ConfigKey;
import com.google.android.gms.tasks.OnCompleteListener;
import apps.bkgonline.TaskRunner;
import apps.bkgonline.LoadingDialog;
import apps.bkgonline.CustomDialog;
import apps.bkgonline.ConfigFileUtils;
import apps.bkgonline.RemoteConfig;
import com.google.android.gms.tasks.Task;

public class EditLocalConfigActivity extends Activity {
    public EditText valueInput;
    public TextView titleView;
    
    /**
     * Built lazily by getItemList with one entry per ConfigKey, each created with its index, so an
     * item's position matches the adapter position that refreshSelectedItem notifies.
     */
    public ArrayList<ConfigItem> items;
    /**
     * Stays null until loadConfig completes or getConfigOrDefault runs; every value shown in the
     * list or the dialog is read from here by key.
     */
    public JSONObject config = null;
    public ConfigItem selectedItem;
    public Dialog dialog;
    public LoadingDialog loadingDialog;

    /**
     * Null until setupRecycler runs after loading; a refresh attempted before then throws, and the
     * exception is caught and printed.
     */
    public ConfigAdapter adapter;
    public TaskRunner taskRunner = new TaskRunner();

    public class ConfigAdapter extends RecyclerView.Adapter<ConfigAdapter.ConfigViewHolder> {
        public class ConfigViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public TextView valueView;
            public ConfigViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.tvName);
                valueView = itemView.findViewById(R.id.tvValue);
            }
        }

        @Override
        public ConfigViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(EditLocalConfigActivity.this).inflate(R.layout.item_local_config, parent, false);
            ConfigViewHolder holder = new ConfigViewHolder(itemView);
            holder.itemView.setOnClickListener(view -> {
                try {
                   // The position is read at click time rather than bind time, so the holder
                   // resolves to whatever item it shows now; during layout changes it can be -1,
                   // which makes items.get throw, and the catch absorbs that.
                   selectedItem = getItem(holder.getAdapterPosition());
                   showEditDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ConfigViewHolder holder, int position) {
            ConfigItem item = getItem(position);
            holder.nameView.setText(item.label+ "-> ");
            // The value is looked up in config through getValue, so a key absent from config shows
            // an empty string.
            holder.valueView.setText(getValue(item.key));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public ConfigItem getItem(int pos) {
            return items.get(pos);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves without saving: edits held only in config are dropped when this activity
        // finishes.
        openSplash();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_local_config);

        loadConfig();

        findViewById(R.id.btnSaveAnRestart).setOnClickListener(v -> {
            saveConfig();
        });

        findViewById(R.id.btnCopyRemoteData).setOnClickListener(v -> {
            copyRemoteData();
        });

        findViewById(R.id.btnFetchRemoteData).setOnClickListener(v -> {
            fetchRemoteData();
        });
    }
    public final void applyValue(String value) {
        try {
            // The boolean from updateValue decides whether the row is redrawn; getConfigOrDefault
            // ensures a non-null config even if loading never completed.
            if (selectedItem.updateValue(getConfigOrDefault(), value)) {
                refreshSelectedItem();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void refreshSelectedItem() {
        try {
            adapter.notifyItemChanged(selectedItem.position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setupRecycler() {
        RecyclerView rvConfig = findViewById(R.id.recycler);
        rvConfig.setLayoutManager(new LinearLayoutManager(this));
        getItemList();
        adapter = new ConfigAdapter();
        rvConfig.setAdapter(adapter);
    }

    public final void showEditDialog() {
        try {
            // The dialog and its views are created once; later calls only reset the title and text
            // for the current selectedItem.
            if (dialog == null) {
                dialog = new CustomDialog(this, R.layout.dialog_ed_local_config, true);
                titleView = dialog.findViewById(R.id.tvTitle);
                valueInput = dialog.findViewById(R.id.edValue);
                dialog.findViewById(R.id.btnCancel).setOnClickListener(view -> {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                dialog.findViewById(R.id.btnOk).setOnClickListener(view -> {
                    try {
                        // An empty field keeps the dialog open and config unchanged; length is
                        // checked before trimming, so input of only spaces passes and applies an
                        // empty string.
                        if (valueInput.length() > 0) {
                            String value = valueInput.getText().toString().trim();
                            applyValue(value);
                            dialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
            titleView.setText(selectedItem.key);
            valueInput.setText(getValue(selectedItem.key));
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoading() {
        try {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
            }
            loadingDialog.show(getString(R.string.msg_loading), false, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideLoading() {
        try {
            if (loadingDialog != null)
                loadingDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void copyRemoteData() {
        // Replaces config with a new object, so keys not written by copyFromRemote are lost; if
        // copying fails partway, config keeps only the items copied so far.
        config = new JSONObject();
        try {
            RemoteConfig remoteConfig = RemoteConfig.getInstance();
            ArrayList<ConfigItem> itemList = getItemList();
            for (ConfigItem item: itemList) {
                item.copyFromRemote(config, remoteConfig);
            }
            refreshAdapter();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void refreshAdapter() {
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only fetches and activates remote values, then hides the spinner; the list does not change
     * until copyRemoteData is run.
     */
    public final void fetchRemoteData() {
        try {
            showLoading();
            RemoteConfig remoteConfig = RemoteConfig.getInstance();
            // fetch without a minimum interval so the latest values arrive at once
            ConfigSettings configSettings = new ConfigSettings.Builder()
                    .setMinimumFetchInterval(0L)
                    .build();
            remoteConfig.setConfigSettings(configSettings);
            remoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener <Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    hideLoading();
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void saveConfig() {
        try {
            showLoading();
            taskRunner.execute(new BackgroundTask <Boolean>() {
                @Override
                public Boolean doInBackground() {
                    try {
                        // If config is still null, nothing is written and false is returned, so
                        // the screen stays open.
                        if (config != null) {
                            File outputFile = new File (getFilesDir(), "myDataConfig.json");
                            // The JSON text is copied through a 1024-byte buffer into
                            // myDataConfig.json, replacing any earlier file; a 2500-byte config,
                            // for example, is written as 1024, 1024 and 452 bytes.
                            try (InputStream fis = new ByteArrayInputStream(config.toString().getBytes());
                                    OutputStream fos = new FileOutputStream(outputFile)) {
                                byte[] buffer = new byte[1024];
                                int length;
                                while ((length = fis.read(buffer)) != -1) {
                                    fos.write(buffer, 0, length);
                                }
                                fos.flush();
                            }
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }

                @Override
                public void onPostExecute(Boolean resp) {
                    hideLoading();
                    // resp is checked for null before unboxing, and only a successful write leads
                    // to the splash screen.
                    if (resp != null && resp) {
                        openSplash();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void buildDefaultConfig() {
        config = new JSONObject();
        try {
            ArrayList<ConfigItem> itemList = getItemList();
            for (ConfigItem item: itemList) {
                // Every key starts at its default value; an exception ends the loop and leaves
                // config with only the keys added so far.
                config.put(item.key, item.defaultValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final JSONObject getConfigOrDefault() {
        if (config == null)
            buildDefaultConfig();
        return config;
    }

    public final ArrayList<ConfigItem> getItemList() {
        // An empty list is rebuilt as well as a null one; once it is filled, the same instance is
        // returned, so the adapter and every caller share it.
        if (items == null || items.isEmpty()) {
            items = new ArrayList<>();
            try {
                int pos = 0;
                for (ConfigKey key: ConfigKey.values()) {
                    items.add(new ConfigItem(pos++, key));
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Returns an empty string for an empty key, a missing key or any failure, never null.
     */
    public final String getValue(String key) {
        String value = "";
        try {
            if (TextUtils.isEmpty(key))
                return value;
            JSONObject currentConfig = getConfigOrDefault();
            if (currentConfig != null) {
                Object obj = currentConfig.opt(key);
                if (obj != null)
                    value = obj.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public final void loadConfig() {
        try {
            showLoading();
            taskRunner.execute(new BackgroundTask <JSONObject>() {
                @Override
                public JSONObject doInBackground() {
                    try {
                        File file = new File (getFilesDir(), "myDataConfig.json");
                        if (file.exists()) {
                            return ConfigFileUtils.readJson(file);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(JSONObject resp) {
                    // A missing or unreadable file yields null and falls back to defaults;
                    // setupRecycler runs after config is set so the first bind already sees
                    // values.
                    if (resp != null) {
                        config = resp;
                    } else {
                        buildDefaultConfig();
                    }
                    setupRecycler();
                    hideLoading();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void openSplash() {
        // finish removes this screen, so Back from the splash screen does not return here.
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }
}
