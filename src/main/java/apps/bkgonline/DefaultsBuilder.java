/*
 * A message builder that starts from the default instance of Defaults.
 */
package apps.bkgonline;

public final class DefaultsBuilder extends MessageBuilderBase implements MessageLite {

  public DefaultsBuilder(ParentBuilder parent) {
    super(Defaults.defaultInstance());
  }
}
