// Stand-in for protobuf's InvalidProtocolBufferException (protobuf-lite; not on the class path): input that does not
// decode.
package apps.bkgonline;

import java.io.IOException;

public class DecodeException extends IOException {
    public DecodeException(String message) {
        super(message);
    }
}
