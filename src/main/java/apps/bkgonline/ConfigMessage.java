/*
 * Holds a message with an optional nested SizeInfo, a version, an item list and three byte-string
 * values, all starting from ByteString.EMPTY. The static block creates one shared default instance
 * and registers it with MessageBase. Callers then reach construction, builders and message info
 * through dispatch.
 */
package apps.bkgonline;

public final class ConfigMessage extends MessageBase implements MessageLite {
    private static final ConfigMessage DEFAULT_INSTANCE;
    /**
     * Bit 1 records whether sizeInfo is set; setInner sets it after rejecting null, clearInner
     * clears it together with the field.
     */
    private int bitField;
    private SizeInfo sizeInfo;
    private int version;
    /**
     * Starts at 2 and is changed only by the default branch of dispatch, which writes 0 or 1.
     */
    private byte isInitialized = (byte) 2;
    private ProtoList itemList = MessageBase.emptyList();
    private ByteString defaultValue = ByteString.EMPTY;
    private ByteString extraValue = defaultValue;
    private ByteString lastValue = extraValue;

    public static ConfigMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final int getSize() {
        return itemList.size();
    }

    public static void setInner(ConfigMessage message, SizeInfo value) {
        if (value == null) {
            throw new NullPointerException();
        }
        message.sizeInfo = value;
        message.bitField |= 1;
    }

    public static void clearInner(ConfigMessage message) {
        message.sizeInfo = null;
        message.bitField &= ~1;
    }

    @Override
    public final Object dispatch(int i, Object arg1, Object arg2) {
        // Codes are shifted down by one: 1 returns the stored byte, 3 the message info naming
        // ConfigEntry, 4 a new message, 5 a new builder, 6 the shared default; 2 and any other
        // code fall to the default branch.
        switch (i - 1) {
            case 0:
                return this.isInitialized;
            case 2:
                return MessageBase.newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", ConfigEntry.class, "", "", "", ""});
            case 3:
                return new ConfigMessage();
            case 4:
                return new ConfigBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                // Stores 0 when arg1 is null and 1 otherwise, and returns null.
                isInitialized = arg1 == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }

    static {
        // Built before any caller can ask for DEFAULT_INSTANCE, so getDefaultInstance never
        // returns null once the class is loaded.
        ConfigMessage configMessage = new ConfigMessage();
        DEFAULT_INSTANCE = configMessage;
        MessageBase.registerDefaultInstance(ConfigMessage.class, configMessage);
    }
}
