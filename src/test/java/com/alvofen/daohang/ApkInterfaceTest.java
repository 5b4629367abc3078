/*
 * Robolectric tests for the APKInstallerNative JavaScript interface. They check that installing
 * asks for the unknown-sources permission, remembers the file and installs on resume. They check
 * that sharing wraps a send intent in a chooser, and that a background download saves the file and
 * cleans up. A page not served by the app must not be able to use any of these calls. Each test
 * launches a fresh activity and clears static state first. It then drives the interface directly
 * and reads back started intents, the shared pendingApkPath and files under getFilesDir().
 */
package com.alvofen.daohang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApkInterfaceTest {
    /**
     * MIME type the handler filters declare and the install intent must carry.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MainActivity.APKInstallerInterface apk;
    private ShadowPackageManager packageManager;

    @Before
    public void launch() throws Exception {
        // The pending path is static, so a value left by an earlier test would otherwise leak into
        // this one's resume.
        MainActivity.pendingApkPath = null;
        // FileProvider keeps the roots it read per authority; each Robolectric test has a new files dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        controller = AppStart.launch();
        activity = controller.get();
        // The interface object is fetched under the name the activity registers it with on the
        // WebView, so the tests call the same instance a page would.
        apk = (MainActivity.APKInstallerInterface) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("APKInstallerNative");
        packageManager = shadowOf(activity.getPackageManager());
    }

    // An activity registered for the intent stands in for the device's installer or share target.
    private void registerHandler(String action) throws Exception {
        ComponentName handler = new ComponentName("com.example.handler", "com.example.handler.Handler");
        packageManager.addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Without the data type, the filter would not match intents that carry the APK MIME type,
        // and no handler would resolve.
        filter.addDataType(APK_TYPE);
        packageManager.addIntentFilterForActivity(handler, filter);
    }

    private File apkFile() throws Exception {
        File file = new File(activity.getFilesDir(), "app.apk");
        // Three arbitrary bytes: only the file's existence matters here.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        return file;
    }

    @Test
    public void installApkAsksForThePermissionThenInstallsOnResume() throws Exception {
        registerHandler(Intent.ACTION_VIEW);
        File file = apkFile();
        packageManager.setCanRequestPackageInstalls(false);
        // A path to a file that does not exist must start nothing, not even the settings screen.
        apk.installAPK("file://" + file.getPath() + ".missing");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With installs not yet allowed, a real file leads to the unknown-sources settings page
        // for this package, and its path is kept in pendingApkPath for later.
        apk.installAPK("file://" + file.getPath());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.alvofen.daohang"), settings.getData());
        assertEquals(file.getPath(), MainActivity.pendingApkPath);

        packageManager.setCanRequestPackageInstalls(true);
        // Granting the permission and then cycling pause/resume makes the activity pick up the
        // pending path, start a VIEW intent with a FileProvider content URI, and clear the pending
        // path.
        controller.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_TYPE, install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.alvofen.daohang.fileprovider", install.getData().getAuthority());
        assertNull(MainActivity.pendingApkPath);

        // Once the permission is granted, a second call installs directly, with the same content
        // URI as the resumed install.
        apk.installAPK("file://" + file.getPath());
        assertEquals(install.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void shareApkOpensAChooserWithTheFile() throws Exception {
        registerHandler(Intent.ACTION_SEND);
        File file = apkFile();
        // A share of a missing file starts nothing.
        apk.shareAPK("file://" + file.getPath() + ".missing");
        assertNull(shadowOf(activity).getNextStartedActivity());

        apk.shareAPK("file://" + file.getPath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND intent as its EXTRA_INTENT, with the file as a
        // FileProvider stream plus fixed text and subject.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.alvofen.daohang.fileprovider", stream.getAuthority());
        assertEquals("推荐一款好用的佛教念诵应用《佛教念诵合集》", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("佛教念诵合集", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void pagesOutsideTheAppCannotCallTheInterface() throws Exception {
        registerHandler(Intent.ACTION_SEND);
        File file = apkFile();
        String base = serve(new byte[] {1});
        // Loading an outside URL makes the current page foreign, so all three calls below must do
        // nothing, including the download.
        activity.getBridge().getWebView().loadUrl("https://example.com/");
        apk.installAPK("file://" + file.getPath());
        apk.shareAPK("file://" + file.getPath());
        apk.startBackgroundAPKDownload(base + "app.apk", "saved.apk");
        // Waits for the executor before checking, so that a download started against the rule
        // would have had time to write its file.
        awaitDownload();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(MainActivity.pendingApkPath);
        assertFalse(new File(activity.getFilesDir(), "saved.apk").exists());
    }

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private String serve(byte[] body) throws Exception {
        // Port 0 lets the system pick a free port on loopback; serve returns the base URL with
        // that port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/app.apk");
            // Only /app.apk answers 200 with the body; any other path gets 404, where a length of
            // -1 means no response body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void awaitDownload() throws Exception {
        // Blocks until a no-op task submitted to activity.executor has finished, used as a barrier
        // after a download was handed to that executor.
        activity.executor.submit(() -> { }).get();
    }

    @Test
    public void backgroundDownloadSavesTheApk() throws Exception {
        byte[] body = new byte[20000];
        // 20000 bytes cycling through every byte value, so a truncated or shifted copy fails
        // assertArrayEquals.
        for (int i = 0; i < body.length; i++) body[i] = (byte) i;
        apk.startBackgroundAPKDownload(serve(body) + "app.apk", "saved.apk");
        awaitDownload();
        assertArrayEquals(body, Files.readAllBytes(new File(activity.getFilesDir(), "saved.apk").toPath()));
        // The download must not leave its .part file behind once the final file is in place.
        assertFalse(new File(activity.getFilesDir(), "saved.apk.part").exists());
        assertFalse(activity.apkDownloading);
    }

    @Test
    public void backgroundDownloadStartsNothingOnBadInputAndKeepsNothingOnHttpError() throws Exception {
        String base = serve(new byte[] {1});
        // An empty URL, an empty file name and a name that climbs out of the files dir with ../
        // must each be refused before any download starts, so the flag stays false.
        apk.startBackgroundAPKDownload("", "saved.apk");
        apk.startBackgroundAPKDownload(base + "app.apk", "");
        apk.startBackgroundAPKDownload(base + "app.apk", "../x.apk");
        assertFalse(activity.apkDownloading);
        awaitDownload();
        assertFalse(new File(activity.getFilesDir(), "../x.apk").exists());

        // A 404 must leave no saved file and must reset apkDownloading.
        apk.startBackgroundAPKDownload(base + "missing.apk", "saved.apk");
        awaitDownload();
        assertFalse(new File(activity.getFilesDir(), "saved.apk").exists());
        assertFalse(activity.apkDownloading);
    }
}
