package apps.bkgonline;

public final class SignalTag implements SignalValue {

    public final String value;

    public static SignalTag fromSource(SignalBundle bundle) {
        // Reads a length, then a string of that length decoded with Constants2.CHARSET.
        return new SignalTag(bundle.readString(bundle.readLength(), Constants2.CHARSET));
    }

    public SignalTag(String value) {
        this.value = value;
    }

    // Type code identifying this kind of value.
    @Override
    public final int getTypeCode() {
        // The same for every instance, whatever its value.
        return 1852994675;
    }
}
