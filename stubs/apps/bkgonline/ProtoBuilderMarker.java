// Stand-in for the constructor-access marker of the generated builder ConfigMessage2Builder (generated protobuf-lite
// code, not in the first commit); always null.
package apps.bkgonline;

public final class ProtoBuilderMarker {
}
