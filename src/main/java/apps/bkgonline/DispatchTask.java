package apps.bkgonline;

public final class DispatchTask implements Runnable{
  public final Owner owner;
  public final String name;

  public DispatchTask(Owner owner, String name) {
    this.owner = owner;
    this.name = name;
  }

  @Override
  public final void run() {
    Owner owner = this.owner;
    String name = this.name;
    // Passes the inner owner field of owner, not the Owner itself.
    Dispatcher.dispatch(owner.owner, name);
  }
}
