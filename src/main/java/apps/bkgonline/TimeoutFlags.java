package apps.bkgonline;

public final class TimeoutFlags {
    /**
     * Defaults are in milliseconds: 60000 is 60 seconds and 30000 is 30 seconds.
     */
    public static final Flag adLoaderTimeoutMs =
            Flag.longFlag("gads:ad_loader:timeout_ms", 60000L);
    public static final Flag renderingTimeoutMs =
            Flag.longFlag("gads:rendering:timeout_ms", 60000L);
    public static final Flag resolveFutureTimeoutMs =
            Flag.longFlag("gads:resolve_future:default_timeout_ms", 30000L);
}
