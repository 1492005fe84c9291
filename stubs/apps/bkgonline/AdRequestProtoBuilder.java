// Stand-in for the generated builder of AdRequestProto (generated protobuf-lite code, not in the first commit).
package apps.bkgonline;

public final class AdRequestProtoBuilder extends MessageBuilderBase<AdRequestProto, AdRequestProtoBuilder> {
    /** The marker is always null. */
    public AdRequestProtoBuilder(Object marker) {
        super(AdRequestProto.getDefaultInstance());
    }
}
