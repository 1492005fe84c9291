// Stand-in for the enum value verifier that ConfigMessage2 names in its message info (generated protobuf-lite code, not
// in the first commit). Its enum is not in the first commit and no member of it is called.
package apps.bkgonline;

public final class FieldVerifier {
    public static final FieldVerifier INSTANCE = new FieldVerifier();
}
