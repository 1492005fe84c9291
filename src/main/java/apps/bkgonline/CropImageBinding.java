/*
 * Looks up five views of an inflated layout by id once and exposes them as final fields; the
 * private constructor makes bind the only way to get one.
 */
package apps.bkgonline;

import android.view.View;

/** The views of R.layout.fragment_crop_image that CropImageFragment uses. */
public class CropImageBinding {
    public final CropImageView cropView;
    public final View homeButton;
    public final View lockLabel;
    public final View lockButton;
    public final View cancelButton;

    private CropImageBinding(View root) {
        // Any id missing from root leaves its field null.
        cropView = root.findViewById(R.id.cropView);
        homeButton = root.findViewById(R.id.homeButton);
        lockLabel = root.findViewById(R.id.lockLabel);
        lockButton = root.findViewById(R.id.lockButton);
        cancelButton = root.findViewById(R.id.cancelButton);
    }

    public static CropImageBinding bind(View root) {
        return new CropImageBinding(root);
    }
}
