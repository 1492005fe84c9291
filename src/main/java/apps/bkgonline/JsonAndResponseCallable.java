package apps.bkgonline;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public final class JsonAndResponseCallable implements Callable {
    public final ResultFuture jsonFuture;
    public final ResultFuture responseFuture;

    public JsonAndResponseCallable(ResultFuture jsonFuture, ResultFuture responseFuture) {
        this.jsonFuture = jsonFuture;
        this.responseFuture = responseFuture;
    }

    @Override
    public final Object call() throws InterruptedException, ExecutionException {
        return new JsonAndResponse((JSONObject) this.jsonFuture.get(), (AdResponse) this.responseFuture.get());
    }
}
