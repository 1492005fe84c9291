// Stand-in for the options type that ByteStreamReader takes and ignores (protobuf-lite; not on the class path).
package apps.bkgonline;

public final class ReaderOptions {
}
