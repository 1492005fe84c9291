/*
 * Receives start, stop and volume-change events from playback.
 */
package apps.bkgonline;

public interface PlaybackListener {
    void onStart();
    void onStop();
    void onVolumeChanged(float volume);
}
