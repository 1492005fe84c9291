// Stand-in for the generated builder of ConfigProto (generated protobuf-lite code, not in the first commit).
package apps.bkgonline;

public final class ConfigProtoBuilder extends MessageBuilderBase<ConfigProto, ConfigProtoBuilder> {
    /** The marker is always null. */
    public ConfigProtoBuilder(Object marker) {
        super(ConfigProto.getDefaultInstance());
    }
}
