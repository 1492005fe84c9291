/*
 * Builds ConfigMessage2 values, starting from the message's default instance.
 */
package apps.bkgonline;

public final class ConfigMessage2Builder extends MessageBuilderBase implements ConfigMessage2OrBuilder {
    public ConfigMessage2Builder(ProtoBuilderMarker marker) {
        super(ConfigMessage2.getDefaultInstance());
    }
}
