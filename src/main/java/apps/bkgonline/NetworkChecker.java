package apps.bkgonline;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

import org.json.JSONArray;

import td368.apps.bkgonline.secrets.SecretUtils;

/**
 * The splash's ad start-up gate: starts the ad SDKs with an asynchronous start that the ad lists
 * name (Pangle, Unity), so that they are ready when the main screen opens.
 */
public class NetworkChecker {
    public int pending = 0;

    /**
     * True when a start was begun that the splash should wait for. Nothing starts while ads are off
     * for this install (not from the store) or for now.
     */
    public boolean setupAds(Activity activity, boolean sideloaded, boolean tmpDisabled, String inters, String reward, String nativeAds, String banner) {
        if (sideloaded || tmpDisabled) return false;
        boolean pangle = false;
        boolean unity = false;
        for (String list : new String[]{inters, reward, nativeAds, banner}) {
            try {
                JSONArray array = new JSONArray(list);
                for (int i = 0; i < array.length(); i++) {
                    AdConfigBase item = new AdConfigBase(array.getJSONObject(i));
                    pangle |= item.isPangleEnabled();
                    unity |= item.isUnityEnabled();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (pangle) {
            pending++;
            PAGConfig config = new PAGConfig.Builder().appId(SecretUtils.obtain().getBackupKey(activity)).build();
            PAGSdk.init(activity, config, new PAGSdk.PAGInitCallback() {
                @Override
                public void success() {
                    pending--;
                }

                @Override
                public void fail(int code, String message) {
                    pending--;
                }
            });
        }
        if (unity) {
            pending++;
            UnityAds.initialize(activity, SecretUtils.obtain().getClientSecret(activity), new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    pending--;
                }

                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                    pending--;
                }
            });
        }
        return pending > 0;
    }

    public boolean isReady(Activity activity) {
        return pending <= 0;
    }
}
