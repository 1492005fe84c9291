// Stand-in for protobuf-lite's MessageLite interface (protobuf-lite; not on the class path). No member of it is called.
package apps.bkgonline;

public interface MessageLite {
}
