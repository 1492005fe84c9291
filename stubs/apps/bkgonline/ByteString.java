// Stand-in for protobuf's ByteString (protobuf-lite; not on the class path): an immutable sequence of bytes.
package apps.bkgonline;

import java.nio.charset.Charset;

public final class ByteString {
    public static final ByteString EMPTY = new ByteString(new byte[0]);

    private final byte[] bytes;

    private ByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    public String toString(Charset charset) {
        return new String(bytes, charset);
    }

    public boolean isValidUtf8() {
        return Utf8.isValidBytes(bytes);
    }
}
