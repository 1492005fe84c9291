// Stand-in for protobuf's CodedInputStream (protobuf-lite; not on the class path), the base of ByteStreamReader. No
// member of it is called.
package apps.bkgonline;

public abstract class AbstractByteReader {
    /** The marker is always null. */
    public AbstractByteReader(Object marker) {
    }
}
