// Stand-in for SimpleCropView's SimpleValueAnimator (the library is not served): an animation that can be started,
// cancelled and listened to.
package apps.bkgonline;

public interface AnimatorController {
    /** A negative duration means the default one. */
    void start(long duration);

    void cancel();

    void setListener(PlaybackListener listener);
}
