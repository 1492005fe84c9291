// Stand-in for protobuf-lite's ExtensionRegistryLite (protobuf-lite; not on the class path), which OptionsBuilder takes
// and ignores.
package apps.bkgonline;

public final class Registry {
}
