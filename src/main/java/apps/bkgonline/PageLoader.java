package apps.bkgonline;

/** One running VideoDownloader download, kept by file name so that it can be cancelled. */
public class PageLoader {
    private volatile boolean cancelled;

    /** The download stops at its next read, leaves no file and tells no listener. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
