// Stand-in for the type of ConfigMessage2's rules field (generated protobuf-lite code, not in the first commit). No
// member of it is called.
package apps.bkgonline;

public final class RuleList {
}
