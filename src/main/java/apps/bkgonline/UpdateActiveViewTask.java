package apps.bkgonline;

import org.json.JSONObject;

public final class UpdateActiveViewTask implements Runnable {
    public final AdWebView webView;
    public final JSONObject payload;

    public UpdateActiveViewTask(AdWebView webView, JSONObject jsonObject) {
        this.webView = webView;
        this.payload = jsonObject;
    }

    @Override
    public final void run() {
        this.webView.dispatchEvent("AFMA_updateActiveView", this.payload);
    }
}
