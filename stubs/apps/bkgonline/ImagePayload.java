// Stand-in for the type of the payload that ImageProtoBuilder sets (generated protobuf-lite code, not in the first
// commit). No member of it is called.
package apps.bkgonline;

public final class ImagePayload {
}
