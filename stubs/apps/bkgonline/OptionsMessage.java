// Stand-in for the generated message that OptionsBuilder builds (generated protobuf-lite code, not in the first
// commit): a flag and a count.
package apps.bkgonline;

public final class OptionsMessage extends MessageBase {
    private static final OptionsMessage DEFAULT_INSTANCE = new OptionsMessage();
    private int bitField;
    private boolean flag;
    private int count;

    public static OptionsMessage getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static void setFlag(OptionsMessage message, boolean flag) {
        message.bitField |= 1;
        message.flag = flag;
    }

    public static void setCount(OptionsMessage message, int count) {
        message.bitField |= 2;
        message.count = count;
    }

    public boolean hasFlag() {
        return (bitField & 1) != 0;
    }

    @Override
    public Object dispatch(int method, Object arg0, Object arg1) {
        return method == 4 ? new OptionsMessage() : method == 6 ? DEFAULT_INSTANCE : null;
    }
}
