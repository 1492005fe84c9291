package apps.bkgonline;

/**
 * Subclasses override each callback that can be reached.
 */
public class EventHandler {

    // throws a NullPointerException unless overridden
    public void onSuccess(AdManager manager) {
        throw null;
    }

    // throws a NullPointerException unless overridden
    public void onFailure(AdManager manager) {
        throw null;
    }
}
