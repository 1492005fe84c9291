package apps.bkgonline;

public abstract class ServiceHub extends ServiceBase {
  public abstract Tracker getTracker();

  public abstract Loader getLoader();

  public abstract Config getConfig();
}
