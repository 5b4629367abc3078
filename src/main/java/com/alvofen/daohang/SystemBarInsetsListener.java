/*
 * Re-applies the WebView container's system bar margins through MainActivity.applySystemBarInsets
 * each time window insets are dispatched to the view this listener is set on, then returns the
 * same insets so dispatch carries on.
 */
package com.alvofen.daohang;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

// 系统栏 insets 分发时重新应用 WebView 容器边距，并把 insets 继续传递
public final class SystemBarInsetsListener implements OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public SystemBarInsetsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        MainActivity.applySystemBarInsets(activity);
        // Returned as received, so views further down still see the full insets.
        return insets;
    }
}
