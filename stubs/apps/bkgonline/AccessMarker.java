// Stand-in for the constructor-access marker of protobuf's SmallSortedMap (protobuf-lite; not on the class path);
// always null.
package apps.bkgonline;

public final class AccessMarker {
}
