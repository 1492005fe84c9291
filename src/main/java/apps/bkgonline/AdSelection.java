package apps.bkgonline;

/**
 * Which interstitial network is worth preloading.
 */
public class AdSelection {

    /** True for the network whose interstitials this build loads (see AdItem). */
    public static boolean isValid(String id) {
        return AdConfigBase.UNITY.equals(id);
    }
}
