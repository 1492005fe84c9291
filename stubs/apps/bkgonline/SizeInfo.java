// Stand-in for the sub-message type of ConfigMessage's sizeInfo field (generated protobuf-lite code, not in the first
// commit). No member of it is called.
package apps.bkgonline;

public final class SizeInfo {
}
