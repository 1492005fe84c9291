/*
 * Holds the views of the video detail layout, each found once by id under the given root and kept
 * in a final field, so callers read them without repeated findViewById calls; bind is the only way
 * to create an instance.
 */
package apps.bkgonline;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.google.android.exoplayer2.ui.PlayerView;

/** The views of R.layout.fragment_detail_video_rcm that VideoRcmDetailFragment uses. */
public class VideoRcmDetailBinding {
    public final View btnSetLiveWP;
    public final View btnBack;
    public final CompoundButton switchSound;
    public final View lockView;
    public final PlayerView playerView;
    public final View progressView;
    public final ImageView imgThumbnail;

    /**
     * A view missing from root leaves its field null, since findViewById returns null rather than
     * throwing.
     */
    private VideoRcmDetailBinding(View root) {
        btnSetLiveWP = root.findViewById(R.id.btnSetLiveWP);
        btnBack = root.findViewById(R.id.detail_photo_btnBack);
        switchSound = root.findViewById(R.id.switchSound);
        lockView = root.findViewById(R.id.lockView);
        playerView = root.findViewById(R.id.playerView);
        progressView = root.findViewById(R.id.progressView);
        imgThumbnail = root.findViewById(R.id.imgThumbnail);
    }

    public static VideoRcmDetailBinding bind(View root) {
        return new VideoRcmDetailBinding(root);
    }
}
