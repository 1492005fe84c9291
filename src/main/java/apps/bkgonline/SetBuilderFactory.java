package apps.bkgonline;

import java.util.Set;

public final class SetBuilderFactory implements Provider {
  public final LazyProvider setProvider;
  public final LazyProvider valueProvider;

  @Override
  public final Object create() {
    Set source = ((SetProvider) this.setProvider).get();
    ValueHolder value = (ValueHolder) this.valueProvider.get();
    return new ComposedSet(source, value);
  }

  public SetBuilderFactory(LazyProvider setProvider, LazyProvider valueProvider) {
    this.setProvider = setProvider;
    this.valueProvider = valueProvider;
  }
}
