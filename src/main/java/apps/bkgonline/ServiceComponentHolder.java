package apps.bkgonline;

/**
 * Builder that starts from the default instance of ConfigMessage2.
 */
public final class ServiceComponentHolder extends MessageBuilderBase implements ConfigMessage2OrBuilder {
    public ServiceComponentHolder(ProtoBuilderMarker marker) {
        super(ConfigMessage2.getDefaultInstance());
    }
}
