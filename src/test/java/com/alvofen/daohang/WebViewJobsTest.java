/*
 * Robolectric tests for the jobs the activity attaches to its WebView. The local-file client
 * serves only files under getFilesDir() for localhost. The screen is kept on until ten minutes
 * after the last touch. The container margins are restored by each of the insets, layout and
 * resume paths. Two more tests drive ApkDownloadTask and TouchHandler directly on the stub menu
 * classes. Time-based behaviour is checked by advancing the simulated main looper clock rather
 * than by waiting.
 */
package com.alvofen.daohang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.PopupWindow;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import menu.CascadingPopup;
import menu.MenuItemEntry;
import menu.MenuModel;
import menu.PopupLevel;
import widget.HoverHandler;
import widget.ListPopup;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() throws Exception {
        controller = AppStart.launch();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    /**
     * Runs every main-looper task due within the given span of simulated time.
     */
    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and the coordinates
        // matter to the code under test.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    private WebResourceResponse request(String url) {
        // A minimal GET for a subresource with no headers, enough for shouldInterceptRequest to
        // read the URL.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // Calls the installed client directly, so a null result means the client did not intercept
        // the request.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }

    @Test
    public void localFilesAreServedFromTheFilesDirOnly() throws Exception {
        File files = activity.getFilesDir();
        Files.write(new File(files, "index.html").toPath(), "<p>hi</p>".getBytes());
        Files.write(new File(files, "app.js").toPath(), "go()".getBytes());
        Files.write(new File(files, "data").toPath(), new byte[] {7});
        // Placed one level above the files dir, so a path that climbs out with ../ would reach it.
        Files.write(new File(files.getParentFile(), "secret.txt").toPath(), "no".getBytes());

        WebResourceResponse html = request("https://localhost/index.html");
        assertEquals("text/html", html.getMimeType());
        assertArrayEquals("<p>hi</p>".getBytes(), html.getData().readAllBytes());
        assertEquals("application/javascript", request("https://localhost/app.js").getMimeType());
        // MIME type follows the extension; a name without one falls back to
        // application/octet-stream.
        assertEquals("application/octet-stream", request("https://localhost/data").getMimeType());
        // A missing file is not intercepted (null), nor is a ../ path or another host.
        assertNull(request("https://localhost/missing.html"));
        assertNull(request("https://localhost/../secret.txt"));
        assertNull(request("https://example.com/app.js"));
    }

    private boolean screenKeptOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void screenStaysOnTenMinutesAfterTheLastTouchAndNotWhilePaused() {
        assertTrue(screenKeptOn());
        // With no touch at all, ten minutes after launch clears the keep-on flag.
        idleFor(Duration.ofMinutes(10));
        assertFalse(screenKeptOn());

        webView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        assertTrue(screenKeptOn());
        idleFor(Duration.ofMinutes(9));
        // The move at minute 9 restarts the countdown, so at minute 18, nine minutes after it, the
        // flag is still set.
        webView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, 2));
        idleFor(Duration.ofMinutes(9));
        assertTrue(screenKeptOn());

        // Pausing clears the flag at once, whatever time remains.
        controller.pause();
        assertFalse(screenKeptOn());
    }

    @Test
    public void containerMarginsFollowTheSystemBarInsets() {
        View container = (View) webView.getParent();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        Insets bars = ViewCompat.getRootWindowInsets(container).getInsets(WindowInsetsCompat.Type.systemBars());
        int statusBarHeight = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // Robolectric may report a zero top inset, so the expected top falls back to the platform
        // status_bar_height dimension.
        int top = bars.top > 0 ? bars.top : statusBarHeight;
        assertTrue(top > 0);
        assertEquals(top, params.topMargin);
        assertEquals(bars.bottom, params.bottomMargin);

        params.topMargin = 0; // SystemBarInsetsListener, when insets are dispatched to the container
        ViewCompat.dispatchApplyWindowInsets(container, ViewCompat.getRootWindowInsets(container));
        assertEquals(top, params.topMargin);
        params.topMargin = 0; // WebViewLayoutListener, when the WebView's layout changes
        webView.requestLayout();
        idleFor(Duration.ofMillis(100));
        assertEquals(top, params.topMargin);
        params.topMargin = 0; // WebViewSetupTask 3, on resume
        controller.pause().resume();
        idleFor(Duration.ofMillis(300));
        assertEquals(top, params.topMargin);

        // Plain LayoutParams carry no margins, and the test expects applySystemBarInsets to then
        // pad the WebView by the same top and bottom amounts.
        container.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        MainActivity.applySystemBarInsets(activity);
        assertEquals(top, webView.getPaddingTop());
        assertEquals(bars.bottom, webView.getPaddingBottom());
    }

    @Test
    public void hoverActionClosesTheHoveredLevelThenOpensAnEnabledSubMenu() {
        CascadingPopup popup = new CascadingPopup();
        boolean[] closedImmediately = {false};
        MenuModel hovered = new MenuModel() {
            @Override
            public void close(boolean closeAllMenus) {
                closedImmediately[0] = popup.closeImmediately;
                super.close(closeAllMenus);
            }
        };
        hovered.open = true;
        MenuModel sub = new MenuModel();
        // The hovered level starts open and the item is enabled with a sub-menu. The task must
        // close the hovered menu while popup.closeImmediately is true, reset the flag to false
        // afterwards, and open the sub-menu.
        new ApkDownloadTask(new HoverHandler(popup), new PopupLevel(hovered), new MenuItemEntry(true, sub), new MenuModel(), 1).run();
        assertFalse(hovered.open);
        assertTrue(closedImmediately[0]);
        assertFalse(popup.closeImmediately);
        assertTrue(sub.open);

        MenuModel disabledSub = new MenuModel();
        // With no hovered level and a disabled item, the sub-menu stays closed.
        new ApkDownloadTask(new HoverHandler(popup), null, new MenuItemEntry(false, disabledSub), new MenuModel(), 1).run();
        assertFalse(disabledSub.open);
    }

    @Test
    public void popupTouchInterceptorPostsTheResizeOnlyWhileHeldInside() {
        PopupWindow window = new PopupWindow(new View(activity), 100, 100);
        // The popup content spans 0 to 100 on both axes from the origin it is shown at.
        window.showAtLocation(webView, Gravity.NO_GRAVITY, 0, 0);
        int[] resizes = {0};
        TouchHandler interceptor = new TouchHandler(1, new ListPopup(window, new Handler(Looper.getMainLooper()), () -> resizes[0]++));

        // A down at x 150 falls outside the 100-wide popup and posts nothing; the down at 50,50
        // inside posts the resize with a 250 ms delay, so it runs at 250 ms and not at 249.
        interceptor.onTouch(webView, touch(MotionEvent.ACTION_DOWN, 150, 50));
        interceptor.onTouch(webView, touch(MotionEvent.ACTION_DOWN, 50, 50));
        idleFor(Duration.ofMillis(249));
        assertEquals(0, resizes[0]);
        idleFor(Duration.ofMillis(1));
        assertEquals(1, resizes[0]);

        interceptor.onTouch(webView, touch(MotionEvent.ACTION_DOWN, 50, 50));
        // An up while the resize is pending cancels it, so the count stays at 1 even after 300 ms.
        interceptor.onTouch(webView, touch(MotionEvent.ACTION_UP, 50, 50));
        idleFor(Duration.ofMillis(300));
        assertEquals(1, resizes[0]);
    }
}
