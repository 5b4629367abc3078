/*
 * Robolectric test for one launch through AppStart. It checks that the bridge WebView loaded the
 * local start page and has a LocalFileWebViewClient bound to the activity, wrapping the bridge's
 * plain WebViewClient. It also checks the APKInstallerNative interface, the WebView background
 * colour and that the window keeps the screen on.
 */
package com.alvofen.daohang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchSetsUpTheBridgeWebView() throws Exception {
        MainActivity activity = AppStart.launch().get();
        WebView webView = activity.getBridge().getWebView();

        // The stub BridgeActivity loads this URL on create, and the local-file client serves pages
        // for this host.
        assertEquals("https://localhost/", shadowOf(webView).getLastLoadedUrl());
        LocalFileWebViewClient client = (LocalFileWebViewClient) shadowOf(webView).getWebViewClient();
        assertSame(activity, client.activity);
        // The delegate is the bridge's own plain client, kept so that requests not served from
        // local files go to it.
        assertEquals(WebViewClient.class, client.delegate.getClass());
        assertTrue(shadowOf(webView).getJavascriptInterface("APKInstallerNative") instanceof MainActivity.APKInstallerInterface);
        // The background must be exactly this opaque ARGB value.
        assertEquals(0xFFC41418, shadowOf(webView).getBackgroundColor());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
