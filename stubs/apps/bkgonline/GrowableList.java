// Stand-in for protobuf-lite's PrimitiveNonBoxingCollection (protobuf-lite; not on the class path): marks lists that
// keep primitives unboxed.
package apps.bkgonline;

public interface GrowableList {
}
