// Stand-in for the generated OrBuilder interface of the messages of ConfigBuilder and OptionsBuilder (generated
// protobuf-lite code, not in the first commit). No member of it is called.
package apps.bkgonline;

public interface MessageAccessor {
}
