package apps.bkgonline;

public final class DefaultMessage extends MessageBuilderBase implements MessageLite {

  public DefaultMessage(ParentBuilder parent) {
    // The parent argument is not used; the builder always starts from the default instance.
    super(Defaults.defaultInstance());
  }
}
