package apps.bkgonline;

public final class RequestConsumer implements Consumer {
    public final RequestSource source;

    public RequestConsumer(RequestSource source) {
        this.source = source;
    }

    @Override
    public final void accept(Object obj) {
        RequestSource source = this.source;
        // The accepted object must be a ResultHandler, otherwise a ClassCastException is thrown.
        ResultHandler resultHandler = (ResultHandler) obj;
        ResultValue result = source.getResult();
        // Result and session id are read fresh on every accept.
        String sessionId = source.getSessionId();
        resultHandler.handle(result, sessionId);
    }
}
