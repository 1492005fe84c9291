package apps.bkgonline;

/**
 * Shared single Source; use INSTANCE instead of creating new ones.
 */
public final class DefaultSource implements Source {
  public static final DefaultSource INSTANCE = new DefaultSource();
}
