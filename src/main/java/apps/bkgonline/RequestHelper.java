package apps.bkgonline;

public final class RequestHelper {
    public static void apply(RequestConfig request, boolean race) {
    }
}
