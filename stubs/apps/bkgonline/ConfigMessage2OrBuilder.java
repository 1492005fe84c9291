// Stand-in for the generated OrBuilder interface of ConfigMessage2 (generated protobuf-lite code, not in the first
// commit). No member of it is called.
package apps.bkgonline;

public interface ConfigMessage2OrBuilder {
}
