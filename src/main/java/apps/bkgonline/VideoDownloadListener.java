package apps.bkgonline;

import java.io.File;

/** Told on the main thread how a VideoDownloader download ended. */
public interface VideoDownloadListener {
    /** guid is the download's file name; file is where the video is once isDownloaded is true. */
    void onResult(String guid, boolean isDownloaded, File file);
}
