package apps.bkgonline;

/** Result of CropImageView.loadImage, or of writing a crop to a Uri. */
public interface SaveCallback {
    void onSuccess();

    void onError(Throwable error);
}
