// Stand-in for the constructor-access marker of the generated builder DefaultsBuilder (generated protobuf-lite code, not
// in the first commit); always null.
package apps.bkgonline;

public final class ParentBuilder {
}
