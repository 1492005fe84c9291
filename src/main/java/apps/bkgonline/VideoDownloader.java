package apps.bkgonline;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;

/** Downloads a video file in the background, one cancellable PageLoader per file name. */
public class VideoDownloader {

    /**
     * Downloads url into dir/fileName. The file appears under its name only once complete, and
     * with length above 0 only when it has exactly that many bytes. The loader is kept in loaders
     * under fileName while it runs; a new download of the same name cancels the old one.
     */
    public static void download(TaskRunner executor, final LinkedHashMap<String, PageLoader> loaders, final String url,
            final File dir, final String fileName, final int length, final String tag, final VideoDownloadListener listener) {
        final PageLoader loader = new PageLoader();
        synchronized (loaders) {
            PageLoader old = loaders.put(fileName, loader);
            if (old != null) {
                old.cancel();
            }
        }
        executor.execute(new BackgroundTask<Boolean>() {
            @Override
            public Boolean doInBackground() {
                return transfer(loader, url, dir, fileName, length, tag);
            }

            @Override
            public void onPostExecute(Boolean done) {
                synchronized (loaders) {
                    if (loaders.get(fileName) == loader) {
                        loaders.remove(fileName);
                    }
                }
                if (!loader.isCancelled() && listener != null) {
                    listener.onResult(fileName, done != null && done, new File(dir, fileName));
                }
            }
        });
    }

    private static boolean transfer(PageLoader loader, String url, File dir, String fileName, int length, String tag) {
        File part = null;
        try (InputStream input = ConfigFileUtils.openStream(url, 15000, 15000, tag)) {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            part = File.createTempFile(fileName, ".part", dir);
            long total = 0;
            try (OutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (loader.isCancelled()) {
                        return false;
                    }
                    output.write(buffer, 0, read);
                    total += read;
                }
            }
            if (loader.isCancelled() || (length > 0 && total != length)) {
                return false;
            }
            File file = new File(dir, fileName);
            file.delete();
            if (part.renameTo(file)) {
                part = null;
                return true;
            }
        } catch (Throwable e) {
            Log.w(tag, "video download failed: " + url, e);
        } finally {
            if (part != null) {
                part.delete();
            }
        }
        return false;
    }
}
