// Stand-in for the generated builder of ConfigMessage's sizeInfo sub-message (generated protobuf-lite code, not in the
// first commit).
package apps.bkgonline;

public interface InnerBuilder {
    SizeInfo build();
}
