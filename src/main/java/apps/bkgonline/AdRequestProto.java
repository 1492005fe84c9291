/*
 * Holds a message with string and int-list fields, a presence bitmask and one shared default
 * instance that is registered with MessageBase when the class loads. Builders are made from that
 * default instance, and the static setters change a given instance in place.
 */
package apps.bkgonline;

public final class AdRequestProto extends MessageBase implements MessageLite {
  private static final ValueConverter valueConverter = new AdRequestValueConverter();
  private static final AdRequestProto DEFAULT_INSTANCE = new AdRequestProto();
  private int presenceBits;
  private String stringValue = "";
  private ProtoList listValues = MessageBase.emptyList();
  private String secondString = "";
  private String thirdString = "";

  public static AdRequestProtoBuilder newBuilder() {
    return (AdRequestProtoBuilder) AdRequestProto.DEFAULT_INSTANCE.createBuilder();
  }

  public static AdRequestProto getDefaultInstance() {
    return AdRequestProto.DEFAULT_INSTANCE;
  }

  public static void setStringValue(AdRequestProto proto, String value) {
    if (value != null) {
      // Bit 1 of presenceBits records that stringValue was set. A null value skips this, and
      // `throw null` raises a NullPointerException.
      proto.presenceBits = 1 | proto.presenceBits;
      proto.stringValue = value;
      return;
    }
    throw null;
  }

  public static void addToList(AdRequestProto proto, int value) {
    ProtoList list = proto.listValues;
    // When the current list reports that it cannot be modified, a mutable copy replaces it before
    // the add, so the old list object is left unchanged.
    if (!list.isModifiable()) {
      proto.listValues = MessageBase.mutableCopy(list);
    }
    proto.listValues.add(value);
  }

  @Override
  public final Object dispatch(int type, Object o0, Object o1) {
    // dispatch on the requested generated-message operation
    switch (type) {
      // Case 1 returns the byte 1. Cases 4 and 5 create a fresh message and a fresh builder, case
      // 6 returns the shared default, and any code not listed gives null.
      case 1:
        return (byte) 1;
      case 3:
        return MessageBase.newMessageInfo(AdRequestProto.DEFAULT_INSTANCE,
                "",
                new Object[] { "", "", AdRequestValueVerifier.INSTANCE, "", "", "" });
      case 4:
        return new AdRequestProto();
      case 5:
        return new AdRequestProtoBuilder(null);
      case 6:
        return AdRequestProto.DEFAULT_INSTANCE;
      default:
        return null;
    }
  }

  static {
    MessageBase.registerDefaultInstance(AdRequestProto.class, DEFAULT_INSTANCE);
  }
}
