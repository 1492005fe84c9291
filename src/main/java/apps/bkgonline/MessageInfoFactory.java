/*
 * Supplies MessageInfo objects for MessageBase subclasses. createMessageInfo takes the class's
 * default instance and returns what dispatch(3, null, null) gives back; any failure there is
 * wrapped in a RuntimeException. Any other class is rejected with IllegalArgumentException.
 * isSupported applies the same assignability test, so callers can check a class before creating.
 */
package apps.bkgonline;

/**
 * A static message info factory that builds MessageInfos by calling defaultInstance() on the
 * supplied messages.
 */
public final class MessageInfoFactory implements InfoFactory {

  public static final MessageInfoFactory INSTANCE = new MessageInfoFactory();

  @Override
  public final MessageInfo createMessageInfo(Class clazz) {
    if (MessageBase.class.isAssignableFrom(clazz)) {
      try {
        MessageBase messageBase = MessageBase.defaultInstance(clazz.asSubclass(MessageBase.class));
        return (MessageInfo) messageBase.dispatch(3, null, null);
      } catch (Exception e) {
        throw new RuntimeException("Unable to get message info for ".concat(clazz.getName()), e);
      }
    }
    throw new IllegalArgumentException("Unsupported message type: ".concat(clazz.getName()));
  }

  @Override
  public final boolean isSupported(Class clazz) {
    return MessageBase.class.isAssignableFrom(clazz);
  }

   public static MessageInfoFactory getInstance() {
     return INSTANCE;
   }
}
