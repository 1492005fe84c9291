package apps.bkgonline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** File and network helpers for the config and data downloads. */
public class ConfigFileUtils {

    /** True when a network connection is available. */
    public static boolean isDeviceSupported(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens a GET of url; the caller closes the stream. The timeouts are in ms, 0 for none. Throws
     * when the server does not answer 200.
     */
    public static InputStream openStream(String url, int connectTimeout, int readTimeout, String tag) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException(tag + ": HTTP " + code + " for " + url);
        }
        return connection.getInputStream();
    }

    /**
     * Downloads url into dir/name, replacing the file only once the whole body is in; on a failure
     * an earlier file stays as it was and the result is false.
     */
    public static boolean downloadFile(String url, File dir, String name, String tag) {
        File part = new File(dir, name + ".part");
        try (InputStream input = openStream(url, 0, 0, tag)) {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            try (OutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }
            File file = new File(dir, name);
            file.delete();
            return part.renameTo(file);
        } catch (Throwable e) {
            Log.w(tag, "download failed: " + url, e);
            part.delete();
            return false;
        }
    }

    /**
     * downloadFile, then the file's MD5 (hex) must equal checksum; an empty checksum is not checked.
     * A file that does not match is deleted.
     */
    public static boolean downloadFileChecked(String url, String checksum, File dir, String name, String tag) {
        if (!downloadFile(url, dir, name, tag)) {
            return false;
        }
        File file = new File(dir, name);
        if (TextUtils.isEmpty(checksum) || checksum.equalsIgnoreCase(md5(file))) {
            return true;
        }
        Log.w(tag, "checksum mismatch: " + url);
        file.delete();
        return false;
    }

    /** The file's content as a JSON object, or null when it cannot be read or parsed. */
    public static JSONObject readJson(File file) {
        try (InputStream input = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int offset = 0;
            int read;
            while (offset < bytes.length && (read = input.read(bytes, offset, bytes.length - offset)) != -1) {
                offset += read;
            }
            return new JSONObject(new String(bytes, 0, offset, StandardCharsets.UTF_8));
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Whole seconds since startMs, e.g. "4s" after 4500 ms; "NA" when startMs is 0 or less. */
    public static String formatElapsed(long startMs) {
        return startMs > 0 ? (System.currentTimeMillis() - startMs) / 1000 + "s" : "NA";
    }

    /** A file name without its extension, for analytics labels: "clip0.mp4" gives "clip0". */
    public static String toEventLabel(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    private static String md5(File file) {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
