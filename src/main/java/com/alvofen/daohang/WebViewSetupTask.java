/*
 * Runnable that does one piece of deferred activity or WebView work chosen by taskId, and
 * MainActivity schedules every instance on the main thread. Id 0 clears the keep-screen-on flag.
 * Id 1 does the full WebView setup: mixed content, background, insets, listeners, the JavaScript
 * interface and the request-intercepting client. Id 2 sets only the background colour, and any
 * other id, 3 in practice, reapplies insets and attaches the touch listener if it is still
 * missing.
 */
package com.alvofen.daohang;

import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.ViewCompat;

import com.getcapacitor.Bridge;

public final class WebViewSetupTask implements Runnable {
    public final int taskId;

    public final MainActivity activity;

    public WebViewSetupTask(MainActivity activity, int taskId) {
        this.taskId = taskId;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (taskId) {
            case 0: // 任务 0：取消屏幕常亮（由 keepScreenOn 安排释放）
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;

            case 1: // 任务 1：延迟执行 - 初始化 WebView 设置、系统栏边距、触摸监听、JS 接口与请求拦截
                Bridge bridge = activity.getBridge();
                if (bridge != null) {
                    WebView webView = bridge.getWebView();
                    if (webView != null) {
                        // onResume sets the same mixed-content mode again, so it also holds after
                        // the activity comes back from the background.
                        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); // 允许 https 加载 http
                    }
                }
                if (bridge != null) {
                    WebView webView = bridge.getWebView();
                    if (webView != null) {
                        webView.setBackgroundColor(0xFFC41418);
                    }
                }
                // 应用系统栏insets处理
                MainActivity.applySystemBarInsets(activity);
                // 使用统一的 onApplyWindowInsets 处理系统栏 insets（等价于 View.setOnApplyWindowInsetsListener）
                if ((bridge != null) && (bridge.getWebView() != null)) {
                    View parent = (View) bridge.getWebView().getParent();
                    if (parent != null) {
                        // The listener is registered before requestApplyInsets, so the dispatch
                        // that call triggers already reaches it without waiting for a later
                        // change.
                        ViewCompat.setOnApplyWindowInsetsListener(parent, new SystemBarInsetsListener(activity));
                        ViewCompat.requestApplyInsets(parent);
                    }
                    // 监听 WebView 布局变化
                    View web = bridge.getWebView();
                    if (web != null) {
                        // addOnLayoutChangeListener adds to any existing listeners and does not
                        // replace them, so each run of this task adds one more.
                        web.addOnLayoutChangeListener(new WebViewLayoutListener(activity));
                    }
                    View v = bridge.getWebView();
                    // setOnTouchListener replaces any previous listener, and the shared flag stops
                    // task 3 from attaching a second TouchHandler.
                    if (v != null && !activity.touchListenerAttached) {
                        v.setOnTouchListener(new TouchHandler(0, activity));
                        activity.touchListenerAttached = true;
                    }
                }
                if (bridge != null) {
                    WebView webView = bridge.getWebView();
                    if (webView != null) { // 添加 JavaScript 接口
                        // Each call makes a new inner-class instance bound to this activity; pages
                        // see it as window.APKInstallerNative only after the next page load.
                        webView.addJavascriptInterface(activity.new APKInstallerInterface(), "APKInstallerNative");
                    }
                }
                if (bridge != null) {
                    WebView w = bridge.getWebView();
                    if (w != null) {
                        // The current client is wrapped so its callbacks keep running behind the
                        // interceptor.
                        WebViewClient existingWebViewClient = w.getWebViewClient();
                        w.setWebViewClient(new LocalFileWebViewClient(activity, existingWebViewClient)); // 设置自定义拦截器
                    }
                }
                break;

            // Scheduled at 100 ms, before task 1 at 500 ms, so the background colour is set early.
            case 2: // 任务 2：延迟执行 - 设置 WebView 背景颜色
                Bridge bridge2 = activity.getBridge();
                if (bridge2 != null) {
                    WebView webView = bridge2.getWebView();
                    if (webView != null) {
                        webView.setBackgroundColor(0xFFC41418);
                    }
                }
                break;

            // Any id other than 0 to 2 ends up here; MainActivity uses 3 from onResume.
            default: // 任务 3：延迟执行 - 恢复时重新应用系统栏边距并绑定触摸监听
                // 根据系统栏高度动态设置 WebView 边距
                MainActivity.applySystemBarInsets(activity);
                Bridge bridge3 = activity.getBridge();
                if ((bridge3 != null) && (bridge3.getWebView() != null)) {
                    View web = bridge3.getWebView();
                    if (web != null && !activity.touchListenerAttached) {
                        web.setOnTouchListener(new TouchHandler( 0, activity));
                        activity.touchListenerAttached = true;
                    }
                }
                break;
        }
    }
}
