/*
 * Hosts the web app in a Capacitor BridgeActivity and adds native behaviour around it. onCreate
 * turns on edge-to-edge drawing and WebView debugging for debuggable builds, then schedules
 * WebViewSetupTask runs: id 2 at 100 ms, id 1 at 500 ms and, on every resume, id 3 at 300 ms. A
 * 10-minute keep-screen-on window is started on create and resume, restarted by touches on the
 * WebView, and cancelled on pause and destroy, all through the shared handler and task 0. A
 * JavaScript interface lets pages served from localhost or bundled assets install, share or
 * download APKs. onResume continues an install left in pendingApkPath once the user has allowed
 * package installs.
 */
package com.alvofen.daohang;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class MainActivity extends BridgeActivity {
    /**
     * Created in onCreate before any scheduling; it is null until then, which is why every use is
     * null-checked.
     */
    public Handler handler; // Handler 用于保持屏幕常亮等后台任务
    /**
     * Runs task id 0, which clears the keep-screen-on flag; keepScreenOn, onPause and onDestroy
     * post or remove this same instance.
     */
    public WebViewSetupTask keepScreenOnTask; // 保持屏幕常亮手动释放任务实例
    /**
     * Set by setup tasks 1 and 3 so the WebView gets only one touch listener across repeated
     * resumes.
     */
    public boolean touchListenerAttached = false;
    /**
     * With one thread, downloads run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(); // 单线程执行器，后台下载 apk 文件
    /**
     * Read and set on the thread that runs JavaScript interface calls; volatile makes a change
     * made on another thread visible there.
     */
    public volatile boolean apkDownloading = false; // 后台下载 apk 文件正在进行？
    /**
     * Static, so it is shared by every instance of the activity; onResume reads it and clears it
     * only after the installer activity has been started.
     */
    public static String pendingApkPath = null; // 等待安装权限授予后安装的 APK 路径

    // 内部类：提供给 JS 调用的原生接口 APKInstallerNative
    // JavaScript 调用方式：window.APKInstallerNative.installAPK('/path/file.apk')
    //                   window.APKInstallerNative.startBackgroundAPKDownload('https://...', 'app.apk')
    public class APKInstallerInterface {
        private static final String TAG = "APKInstallerNative";
        public final MainActivity activity = MainActivity.this;

        /**
         * 安装 APK（JS 可调用）
         */
        @JavascriptInterface
        public void installAPK(String filePath) {
            // Each entry point checks the caller's page first and silently does nothing for other
            // origins.
            if (!calledFromAppPage()) return;
            // 在主线程执行安装流程
            runOnUiThread(new ApkInstallTask(this, filePath));
        }

        /**
         * 分享 APK 文件（JS 可调用）
         */
        @JavascriptInterface
        public void shareAPK(String filePath) {
            if (!calledFromAppPage()) return;
            runOnUiThread(new ApkShareTask(this, filePath));
        }

        // startBackgroundAPKDownload: JS 可以调用以触发一次后台下载并把 APK 缓存到私有目录的 API。
        @JavascriptInterface
        public void startBackgroundAPKDownload(String url, String filename) {
            if (!calledFromAppPage()) return;
            if (url == null || url.isEmpty() || filename == null || filename.isEmpty()) {
                Log.w(TAG, "startBackgroundAPKDownload 参数无效");
                return;
            }
            if (apkDownloading) return; // 已在下载
            // The name is resolved under the files directory, and a name such as "../x.apk" that
            // resolves outside it is rejected by the canonical-path check.
            File f = new File(getFilesDir(), filename);
            if (!isWithinDir(getFilesDir(), f)) {
                Log.w(TAG, "startBackgroundAPKDownload 参数无效");
                return;
            }
            // An existing file with content counts as already downloaded, while a zero-length file
            // is fetched again.
            if (f.exists() && f.length() > 0) return; // 已存在且非空
            // The flag is set before the task is queued so a second call that arrives meanwhile
            // returns early at the check above.
            apkDownloading = true;
            executor.execute(new ApkDownloadTask(MainActivity.this, filename, url, f, 0));
        }

        // 只有应用自身页面（localhost 或 file:///android_asset/）可调用本接口，WebView 打开的其他页面不行
        private boolean calledFromAppPage() {
            // The URL is read on the main thread and get() blocks this JavaScript thread until
            // that runnable has run.
            FutureTask<String> pageUrl = new FutureTask<>(() -> getBridge().getWebView().getUrl());
            runOnUiThread(pageUrl); // WebView 只能在主线程访问
            try {
                String url = pageUrl.get();
                // Any exception, whether from waiting or from parsing the URL, makes the check
                // fail.
                return "localhost".equals(Uri.parse(url).getHost()) || url.startsWith("file:///android_asset/");
            } catch (Exception e) {
                return false;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //启用 Edge-to-Edge 绘制模式，让 app 内容延伸到系统栏后面，配合 WindowInsets API 手动处理系统栏区域
        Window window = getWindow();
        // From API 30 the decor stops fitting system windows; below that, the layout flags are
        // OR-ed into the current ones so content still draws behind the status and navigation
        // bars.
        if (Build.VERSION.SDK_INT >= 35) { // 安卓 15
            WindowCompat.setDecorFitsSystemWindows(window, false);
        } else if (Build.VERSION.SDK_INT >= 30) { // 安卓 11~14
            WindowCompat.setDecorFitsSystemWindows(window, false);
        } else { // 安卓 10 及以下
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            flags |= (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            decorView.setSystemUiVisibility(flags);
        }

        //如果是调试版本，启用 WebView 调试
        boolean isDebuggable = false;
        try {
            int flags = getApplicationInfo().flags;
            // FLAG_DEBUGGABLE is set for debuggable builds, and only then is the WebView opened to
            // remote inspection.
            isDebuggable = (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            // 忽略异常
        }
        if (isDebuggable) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // 仅执行与当前页面渲染无关的准备工作：
        // 1. 延迟调度 WebView 设置任务
        // 2. 不进行 JS/内容注入，因为页面尚未加载完成
        handler = new Handler(Looper.getMainLooper());
        // The task must exist before keepScreenOn is called, because keepScreenOn schedules the
        // release only when both handler and task are non-null.
        keepScreenOnTask = new WebViewSetupTask(this, 0);
        // 立即开启屏幕常亮，并安排自动关闭
        keepScreenOn();
        // 延迟 500 毫秒初始化 WebView（混合内容、边距、触摸监听、JS 接口、请求拦截）
        new Handler(Looper.getMainLooper()).postDelayed(new WebViewSetupTask(this, 1), 500);
        // 延迟 100 毫秒设置 WebView 背景颜色
        new Handler(Looper.getMainLooper()).postDelayed(new WebViewSetupTask(this, 2), 100);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Restarts the 10-minute window each time the activity returns to the foreground.
        keepScreenOn(); // 首次启动和从后台唤醒时
        Bridge bridge = getBridge();
        if (bridge != null) {
            WebView webView = bridge.getWebView();
            if (webView != null) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); // 设置允许混合内容，允许 https 加载 http（首次加载和每次从后台恢复）
            }
        }
        // Task 3 reapplies system bar insets and attaches the touch listener if the 500 ms setup
        // in onCreate has not done so yet.
        new Handler(Looper.getMainLooper()).postDelayed(new WebViewSetupTask(this, 3), 300); // 延迟 300ms

        // 检查是否有待安装的 APK（用户从设置返回后），继续安装流程
        // Android 8.0+ 支持的权限检查
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 如果有待安装的 APK 且现在用户已授予权限，尝试继续安装
            boolean canInstall = getPackageManager().canRequestPackageInstalls();
            // canRequestPackageInstalls exists from API 26, which is why the whole block needs
            // Android 8.0 or later.
            if (canInstall && pendingApkPath != null && !pendingApkPath.isEmpty()) {
                // 用户已授予权限，自动启动待安装的 APK
                String path = pendingApkPath;
                try {
                    File apkFile = new File(path);
                    // Returning here leaves pendingApkPath set, so the same path is checked again
                    // on the next resume.
                    if (!apkFile.exists()) {
                        Log.e("MainActivity", "APK 文件不存在: " + path);
                        return;
                    }

                    String authority = getPackageName() + ".fileprovider";
                    // getUriForFile throws if no FileProvider with this authority covers the file;
                    // the catch below logs that case.
                    Uri apkUri = FileProvider.getUriForFile(this, authority, apkFile);

                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // When no activity can handle the intent, the pending path is kept and the
                    // install is retried on a later resume.
                    if (installIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(installIntent);

                        // 启动安装后清空待安装路径
                        pendingApkPath = null;
                    } else {
                        Log.e("MainActivity", "没有应用可以处理安装 Intent");
                    }
                } catch (Exception e) {
                    Log.e("MainActivity", "启动安装器失败", e);
                }
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The screen may sleep while the activity is in the background; onResume turns the flag
        // back on.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (handler != null && keepScreenOnTask != null) {
            handler.removeCallbacks(keepScreenOnTask);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdown lets a task that has already started finish but accepts no new ones.
        executor.shutdown(); // 下载线程在当前下载完成后结束
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (handler != null && keepScreenOnTask != null) {
            handler.removeCallbacks(keepScreenOnTask);
        }
    }

    /**
     * 设置屏幕常亮并安排 10 分钟后自动关闭
     */
    public final void keepScreenOn() {
        // 开启屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 取消之前可能存在的关闭任务
        if (handler != null && keepScreenOnTask != null) {
            // Removing the pending release first means each call, including every touch from
            // TouchHandler mode 0, leaves one release queued 10 minutes from now.
            handler.removeCallbacks(keepScreenOnTask);
        }

        // 安排 10 分钟后取消屏幕常亮属性
        int keepScreenOnDelayMs = 10 * 60 * 1000; // 10 分钟
        // 10 * 60 * 1000 = 600000 ms.
        if (handler != null && keepScreenOnTask != null) {
            handler.postDelayed(keepScreenOnTask, keepScreenOnDelayMs);// 10 分钟后取消屏幕常亮属性
        }
    }

    // 根据系统栏高度设置 WebView 容器的上下边距（容器不支持边距时改用 WebView 内边距）
    public static void applySystemBarInsets(MainActivity activity) {
        Bridge bridge = activity.getBridge();
        if (bridge == null) return;
        View webView = bridge.getWebView();
        if (webView == null) return;
        View parent = (View) webView.getParent();
        if (parent == null) return;
        // getIdentifier returns 0 when the platform has no such dimension, and the inset then
        // starts at 0.
        int statusBarId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int navBarId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int topInset = statusBarId > 0 ? activity.getResources().getDimensionPixelSize(statusBarId) : 0;
        int bottomInset = navBarId > 0 ? activity.getResources().getDimensionPixelSize(navBarId) : 0;
        // 优先使用当前窗口实际的系统栏 insets
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(parent);
        if (insets != null) {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The top inset from the window replaces the resource value only when it is positive,
            // while the bottom is always taken from the window, even when it is 0.
            if (systemBars.top > 0) topInset = systemBars.top;
            bottomInset = systemBars.bottom;
        }
        ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
        // Margins go on the WebView's parent when its layout supports them; otherwise the same
        // values become padding on the WebView.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
            params.topMargin = topInset;
            params.bottomMargin = bottomInset;
            parent.setLayoutParams(params);
            return;
        }
        webView.setPadding(0, topInset, 0, bottomInset);
    }

    // 判断文件是否位于指定目录内
    private static boolean isWithinDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    // 根据文件扩展名获取 MIME 类型
    public static String getMimeType(MainActivity activity, String fileName) {
        int lastDotIndex = fileName.lastIndexOf('.'); // 检查扩展名
        String fileExtension = "";
        // The dot must come after the first character, so "README" and ".htaccess" both get an
        // empty extension and fall to octet-stream; "Logo.PNG" becomes "png" and gives image/png.
        if (lastDotIndex > 0) {
            fileExtension = fileName.substring(lastDotIndex + 1).toLowerCase();
        }
        return switch (fileExtension) {
            case "html" -> "text/html";
            case "css" -> "text/css";
            case "js" -> "application/javascript";
            case "json" -> "application/json";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            case "svg" -> "image/svg+xml";
            case "mp4" -> "video/mp4";
            case "mp3" -> "audio/mpeg";
            default -> "application/octet-stream";
        };
    }
}
