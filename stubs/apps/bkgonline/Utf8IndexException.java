// Stand-in for protobuf's Utf8.UnpairedSurrogateException (protobuf-lite; not on the class path).
package apps.bkgonline;

public final class Utf8IndexException extends IllegalArgumentException {
    public Utf8IndexException(int index, int length) {
        super("Unpaired surrogate at index " + index + " of " + length);
    }
}
