// Stand-in for the converter of AdRequestProto's list field (generated protobuf-lite code, not in the first commit). No
// member of it is called.
package apps.bkgonline;

public final class AdRequestValueConverter implements ValueConverter {
}
