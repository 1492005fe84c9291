package apps.bkgonline;

import com.google.android.exoplayer2.util.ParsableByteArray;

import java.nio.charset.StandardCharsets;

public final class SignalTag implements SignalValue {

    public final String value;

    public static SignalTag fromSource(ParsableByteArray bundle) {
        // The rest of the chunk is the name, decoded as UTF-8.
        return new SignalTag(bundle.readString(bundle.bytesLeft(), StandardCharsets.UTF_8));
    }

    public SignalTag(String value) {
        this.value = value;
    }

    // Type code identifying this kind of value.
    @Override
    public final int getType() {
        // The same for every instance, whatever its value.
        return 1852994675;
    }
}
