package apps.bkgonline;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class ResultCombiner implements Callable {
  public final PendingFuture responseFuture;
  public final PendingFuture configFuture;

  @Override
  public final Object call() throws InterruptedException, ExecutionException {
    Future apply = this.responseFuture;
    Future configSource = this.configFuture;
    return new CombinedResult((AdResponse) apply.get(), ((AdConfig) configSource.get()).second, ((AdConfig) configSource.get()).first);
  }

  public ResultCombiner(PendingFuture apply, PendingFuture configSource) {
    this.responseFuture = apply;
    this.configFuture = configSource;
  }
}
