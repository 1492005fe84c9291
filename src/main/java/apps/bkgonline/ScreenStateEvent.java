package apps.bkgonline;

/**
 * Posted sticky on EventBus by the live video wallpaper's home-screen engine (VWPService): active is
 * true when the engine is created, false when it is destroyed.
 */
public class ScreenStateEvent {
    public final boolean active;

    public ScreenStateEvent(boolean active) {
        this.active = active;
    }
}
