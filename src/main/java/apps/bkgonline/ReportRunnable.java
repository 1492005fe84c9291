package apps.bkgonline;

public final class ReportRunnable implements Runnable {
    public final ReportTarget target;

    public ReportRunnable(ReportTarget target) {
        this.target = target;
    }

    @Override
    public final void run() {
        this.target.report(ReportData.create());
    }
}
