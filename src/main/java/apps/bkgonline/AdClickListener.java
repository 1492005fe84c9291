package apps.bkgonline;

/**
 * Told of each click on a banner or native ad, with the id of the ad's network.
 */
public interface AdClickListener {
    void onAdClicked(String id);
}
