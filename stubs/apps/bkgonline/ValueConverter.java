// Stand-in for the converter type of AdRequestProto's list field (generated protobuf-lite code, not in the first
// commit). No member of it is called.
package apps.bkgonline;

public interface ValueConverter {
}
