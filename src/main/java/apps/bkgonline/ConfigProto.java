/*
 * Defines a message type with one int field and three byte-string fields, all starting as
 * ByteString.EMPTY. A single default instance is built and registered with MessageBase when the
 * class loads. MessageBase then calls dispatch with numbered requests to get that default, fresh
 * instances, a builder or the message info.
 */
package apps.bkgonline;

public final class ConfigProto extends MessageBase implements MessageLite {
    private static final ConfigProto DEFAULT_INSTANCE;
    private int zze;
    private ByteString zzf = ByteString.EMPTY;
    private ByteString zzg = ByteString.EMPTY;
    private ByteString zzh = ByteString.EMPTY;

    static {
        ConfigProto defaultInstance = new ConfigProto();
        DEFAULT_INSTANCE = defaultInstance;
        MessageBase.registerDefaultInstance(ConfigProto.class, defaultInstance);
    }

    @Override
    public final Object dispatch(int method, Object arg0, Object arg1) {
        // Codes are 1-based. Code 1 yields byte 1, 3 the message info built from empty strings, 4
        // a new instance, 5 a builder and 6 the shared default. Code 2 and unknown codes give
        // null.
        switch (method - 1) {
            case 0:
                return Byte.valueOf((byte) 1);
            case 1:
                return null;
            case 2:
                return MessageBase.newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", ""});
            case 3:
                return new ConfigProto();
            case 4:
                return new ConfigProtoBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }

    public static ConfigProto getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
