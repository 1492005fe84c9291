/*
 * Builds an OptionsMessage; each setter first copies a built instance through copyOnWrite and
 * clears the built flag, so an earlier built message stays unchanged. The Registry constructor
 * ignores its argument.
 */
package apps.bkgonline;

public final class OptionsBuilder extends MessageBuilderBase<OptionsMessage, OptionsBuilder>
  implements MessageAccessor {

  public OptionsBuilder() {
    super(OptionsMessage.getDefaultInstance());
  }

  public final OptionsBuilder setFlag(boolean flag) {
    if (isBuilt) {
      copyOnWrite();
      isBuilt = false;
    }
    OptionsMessage.setFlag(instance, flag);
    return this;
  }

  public final OptionsBuilder setCount(int count) {
    if (isBuilt) {
      copyOnWrite();
      isBuilt = false;
    }
    OptionsMessage.setCount(instance, count);
    return this;
  }

  public final boolean hasFlag() {
    return instance.hasFlag();
  }

  public OptionsBuilder(Registry registry) {
    this();
  }
}
