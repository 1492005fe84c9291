package apps.bkgonline;

import android.content.Context;

import java.util.Objects;

/** Represents a builder for {@link Component} bindings. */
public final class ComponentBuilder implements Builder {

  public final ComponentFactory componentFactory;

  public Context context;
  public String name;

  /**
   * The module is ignored; only the factory is kept.
   */
  public ComponentBuilder(ComponentFactory componentFactory, ComponentModule module) {
    this.componentFactory = componentFactory;
  }

  @Override
  public final Builder setContext(Context context) {
    // A null context is rejected here; build() checks again that one was set. name may stay null.
    this.context = Objects.requireNonNull(context);
    return this;
  }

  @Override
  public final Builder setName(String name) {
    this.name = name;
    return this;
  }

  @Override
  public final Component build() {
    Requirements.check(context, Context.class);
    return new ComponentImpl(componentFactory, context, name, null);
  }
}
