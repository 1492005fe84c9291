package apps.bkgonline;

public final class DefaultInstance implements Provider {
  public static final DefaultInstance INSTANCE = new DefaultInstance();
}
