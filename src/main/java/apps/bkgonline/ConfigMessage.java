package apps.bkgonline;

public final class ConfigMessage extends MessageBase implements MessageLite {
    private static final ConfigMessage DEFAULT_INSTANCE;
    private int bitField;
    private SizeInfo sizeInfo;
    private int version;
    private byte isInitialized = (byte) 2;
    private MessageList itemList = MessageBase.emptyList();
    private ByteStringValue defaultValue = ByteStringValue.EMPTY;
    private ByteStringValue extraValue = defaultValue;
    private ByteStringValue lastValue = extraValue;

    public static ConfigMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dispatchMethod(int i, Object arg1, Object arg2) {
        switch (i - 1) {
            case 0:
                return this.isInitialized;
            case 2:
                return MessageBase.buildMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", ConfigEntry.class, "", "", "", ""});
            case 3:
                return new ConfigMessage();
            case 4:
                return new ConfigMessageBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                isInitialized = arg1 == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }

    static {
        ConfigMessage configMessage = new ConfigMessage();
        DEFAULT_INSTANCE = configMessage;
        MessageBase.registerDefaultInstance(ConfigMessage.class, configMessage);
    }
}
