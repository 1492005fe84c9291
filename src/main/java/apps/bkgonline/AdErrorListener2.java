package apps.bkgonline;

/**
 * Told of each click on a banner or native ad, with the id of the ad's network.
 */
public interface AdErrorListener2 {
    void onAdClicked(String id);
}
