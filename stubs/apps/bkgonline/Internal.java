// Stand-in for protobuf's Internal helpers (protobuf-lite; not on the class path).
package apps.bkgonline;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * UTF-8 decoding and validation, long hashing and null checks, as static helpers.
 */
public final class Internal {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    public static String bytesToString(byte[] bytes) {
        return new String(bytes, UTF_8);
    }

    public static boolean isValidUtf8(byte[] bytes) {
        return Utf8.isValidBytes(bytes);
    }

    public static int hashLong(long value) {
        return Long.hashCode(value);
    }

    public static <T> T checkNotNull(T value) {
        return Objects.requireNonNull(value);
    }
}
