// Stand-in for Capacitor's Bridge (the framework host, not served as a Maven artifact here):
// it only holds the WebView that shows the web app, with JavaScript on and a plain WebViewClient of its own.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Bridge {
    private final WebView webView;

    public Bridge(Activity activity) {
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
    }

    public WebView getWebView() {
        return webView;
    }
}
