/*
 * Message type with one shared default instance, registered with MessageBase when the class loads.
 * dispatch answers integer requests with message info, new instances, a builder or that default
 * instance.
 */
package apps.bkgonline;

/** Protobuf-lite message. */
public final class ConfigMessage2 extends MessageBase
    implements MessageLite {
  private static final ConfigMessage2 DEFAULT_INSTANCE = new ConfigMessage2();
  public static ConfigMessage2 getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private int bitField0_;
  private RuleList rules;
  private ExtraMap extras;
  private int timeout_ = 1000;

  static {
    MessageBase.registerDefaultInstance(ConfigMessage2.class, DEFAULT_INSTANCE);
  }

  @Override
  public final Object dispatch(
      int methodToInvoke, Object arg0, Object arg1) {
    // Codes are shifted down by one: methodToInvoke 1 yields the byte 1, 3 the message info, 4 a
    // fresh message, 5 a builder and 6 the default instance, while 2 and every other value return
    // null.
    switch (methodToInvoke - 1) {
      case 0:
        return (byte) 1;
      case 2:
          Object[] objects = new Object[] {"", "", FieldVerifier.INSTANCE, "", ""};
          return MessageBase.newMessageInfo(
              DEFAULT_INSTANCE, "", objects);
      case 3:
        return new ConfigMessage2();
      case 4:
        return new ConfigMessage2Builder(null);
      case 5:
        return DEFAULT_INSTANCE;
      default:
        return null;
    }
  }
}
