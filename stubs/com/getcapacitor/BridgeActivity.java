// Stand-in for Capacitor's BridgeActivity (the framework host, not served as a Maven artifact here):
// an Activity that creates its Bridge, shows the bridge's WebView and loads the app's start page.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {
    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this);
        setContentView(bridge.getWebView());
        bridge.getWebView().loadUrl("https://localhost/");
    }

    public Bridge getBridge() {
        return bridge;
    }
}
