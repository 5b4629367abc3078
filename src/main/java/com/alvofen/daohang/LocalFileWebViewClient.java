package com.alvofen.daohang;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class LocalFileWebViewClient extends WebViewClient {
    public final MainActivity activity;

    /**
     * The client that was on the WebView before this wrapper replaced it; it may be null, and
     * every override checks for that before using it.
     */
    public final WebViewClient delegate;

    public LocalFileWebViewClient(MainActivity activity, WebViewClient delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // 优先委托给已有的 WebViewClient（如 BridgeWebViewClient）处理，避免破坏 Capacitor 的事件/桥接逻辑
        if (delegate != null) {
            delegate.onPageFinished(view, url);
        } else {
            super.onPageFinished(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (delegate != null) {
            delegate.onPageStarted(view, url, favicon);
        } else {
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (delegate != null) {
            return delegate.shouldOverrideUrlLoading(view, request);
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    // 拦截本地请求，优先从 DATA 目录读取对应文件
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();

        // 只拦截本地请求（localhost、capacitor:// 或 file:///android_asset/）
        // 对于所有其他请求（外部资源、CDN 等），交由原有 WebViewClient 或 WebView 处理
        boolean isLocalhost = "localhost".equals(request.getUrl().getHost());
        // A request is a candidate if its host is exactly localhost, on any scheme or port, or if
        // it uses one of the two app URL prefixes.
        boolean shouldOverride = isLocalhost || url.startsWith("capacitor://") || url.startsWith("file:///android_asset/");

        if (!shouldOverride) {
            // 不要拦截这些请求，避免破坏正常的图片加载、CSS、JS 等
            if (delegate != null) {
                return delegate.shouldInterceptRequest(view, request);
            }
            return super.shouldInterceptRequest(view, request);
        }

        String filename = null;
        if (url.startsWith("capacitor://localhost/")) filename = url.replace("capacitor://localhost/", "");
        else if (url.startsWith("file:///android_asset/")) filename = url.replace("file:///android_asset/", "");
        else if (url.startsWith("http://localhost/")) filename = url.replace("http://localhost/", "");
        else if (url.startsWith("https://localhost/")) filename = url.replace("https://localhost/", "");
        else if (isLocalhost && (url.contains(".html") ||
                url.contains(".js") || url.contains(".css"))) {
            int lastSlash = url.lastIndexOf('/');
            if (lastSlash > 0) {
                filename = url.substring(lastSlash + 1);
                int queryIdx = filename.indexOf('?');
                // The index must be above zero, so a segment that begins with '?' is left
                // unchanged.
                if (queryIdx > 0) filename = filename.substring(0, queryIdx);
            }
        }
        if (filename == null || filename.isEmpty()) {
            if (delegate != null) {
                return delegate.shouldInterceptRequest(view, request);
            }
            return super.shouldInterceptRequest(view, request);
        }

        // 从 DATA 目录读取文件
        File dataDir = activity.getFilesDir();
        File dataFile = new File(dataDir, filename);
        // All three checks must pass; the containment check works on canonical paths, so a name
        // like "../x" that resolves outside the files directory is not served.
        if (dataFile.exists() && dataFile.isFile() && isWithinDir(dataDir, dataFile)) {
            try {
                // The open stream is handed to the response for WebView to read and is not closed
                // here.
                FileInputStream fis = new FileInputStream(dataFile);
                // The MIME type comes from the extension alone, and every response is labelled
                // utf-8, binary files included.
                String mimeType = MainActivity.getMimeType(activity, filename);
                return new WebResourceResponse(mimeType, "utf-8", fis);
            } catch (IOException e) {
                // A missing or unreadable file throws FileNotFoundException, which is an
                // IOException; it is logged and control falls through to the delegate.
                Log.e("MainActivity", "❌ [文件拦截] 读取 DATA 目录文件失败: " + filename, e);
                // 继续使用代理处理请求
            }
        }

        // 文件不存在或读取失败时交由原有 WebViewClient 处理
        if (delegate != null) {
            return delegate.shouldInterceptRequest(view, request);
        }
        return super.shouldInterceptRequest(view, request);
    }

    // 判断文件是否位于指定目录内
    private static boolean isWithinDir(File dir, File file) {
        try {
            // The separator is appended so a sibling such as ".../files2/x" cannot match the
            // prefix ".../files", and the directory itself never counts as inside itself.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
