package apps.bkgonline;

import android.webkit.WebView;

public final class WebViewDestroyer implements Runnable {
    public final WebViewOwner owner;
    public final WebView webView;

    @Override
    public final void run() {
        this.webView.destroy();
    }

    public WebViewDestroyer(WebViewOwner owner) {
        this.owner = owner;
        // The WebView is captured here, so run destroys this instance, not one read at run time.
        this.webView = WebViewOwner.getWebView(owner);
    }
}
