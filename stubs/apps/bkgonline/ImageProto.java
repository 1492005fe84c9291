// Stand-in for the generated message that ImageProtoBuilder builds (generated protobuf-lite code, not in the first
// commit): a payload, a MIME type and a format.
package apps.bkgonline;

public final class ImageProto extends MessageBase {
    private static final ImageProto DEFAULT_INSTANCE = new ImageProto();
    private ImagePayload payload;
    private String mimeType = "";
    private int format;

    public static ImageProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static void setPayloadValue(ImageProto message, ImagePayload payload) {
        message.payload = payload;
    }

    public static void setMimeTypeValue(ImageProto message, String mimeType) {
        message.mimeType = mimeType;
    }

    public static void setFormatValue(ImageProto message, int format) {
        message.format = format;
    }

    @Override
    public Object dispatch(int method, Object arg0, Object arg1) {
        return method == 4 ? new ImageProto() : method == 6 ? DEFAULT_INSTANCE : null;
    }
}
