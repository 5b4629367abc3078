package com.alvofen.daohang;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

// Starts the app under Robolectric, its host here: MainActivity from the manifest's launcher entry,
// the main looper idled past its delayed setup; prints the app's log and what it set up.
// Run with: mvn -B test -Dtest=AppStart
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    // Launches the manifest's launcher activity and idles the main looper past its delayed WebView setup.
    public static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends MainActivity> activityClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class);
        @SuppressWarnings("unchecked")
        ActivityController<MainActivity> controller =
                (ActivityController<MainActivity>) Robolectric.buildActivity(activityClass, launcher).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return controller;
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = launch().get();
        WebView webView = activity.getBridge().getWebView();
        System.out.println("Started " + activity.getComponentName().flattenToShortString());
        System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("WebView client: " + shadowOf(webView).getWebViewClient());
        System.out.println("JS interface APKInstallerNative: " + shadowOf(webView).getJavascriptInterface("APKInstallerNative"));
    }
}
