/*
 * Re-applies the system bar margins through MainActivity.applySystemBarInsets after every layout
 * change of the view it is attached to, whatever the old and new bounds were.
 */
package com.alvofen.daohang;

import android.view.View;

// WebView 布局变化时重新应用系统栏边距
public final class WebViewLayoutListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;

    public WebViewLayoutListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        MainActivity.applySystemBarInsets(activity);
    }
}
