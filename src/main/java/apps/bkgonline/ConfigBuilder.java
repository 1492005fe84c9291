/*
 * Builds a ConfigMessage by changing a working instance; a builder already marked built first
 * takes a copy through copyOnWrite and clears the flag, so an earlier built message is left
 * unchanged.
 */
package apps.bkgonline;

public final class ConfigBuilder extends
        MessageBuilderBase<ConfigMessage, ConfigBuilder> implements MessageAccessor {

    public ConfigBuilder() {
        super(ConfigMessage.getDefaultInstance());
    }

    public final int getSize() {
        return instance.getSize();
    }

    public final ConfigBuilder setInner(InnerBuilder builder) {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        // The inner builder is built here and its result stored, so later changes to that builder
        // do not reach this message.
        ConfigMessage.setInner(instance, builder.build());
        return this;
    }

    public final ConfigBuilder clearInner() {
        if (isBuilt) {
            copyOnWrite();
            isBuilt = false;
        }
        ConfigMessage.clearInner(instance);
        return this;
    }

    public ConfigBuilder(ConfigAccess access) {
        this();
    }
}
