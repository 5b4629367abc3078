/*
 * Touch listener whose behaviour is picked by mode: mode 0 expects a MainActivity as target and
 * any other mode a ListPopup. Neither mode consumes the event, since both always return false, so
 * the view still gets its normal touch handling.
 */
package com.alvofen.daohang;

import android.view.MotionEvent;
import android.view.View;

import widget.ListPopup;

public final class TouchHandler implements View.OnTouchListener {
    public final int mode;
    public final Object target;

    public TouchHandler(int mode, Object target) {this.mode = mode; this.target = target;}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (mode) {
            // ---------- 模式 0: MainActivity 保持屏幕常亮重置 ----------
            case 0: {
                // Down, move and up each restart the 10-minute screen timeout; other actions, such
                // as cancel, leave it alone.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                        || event.getActionMasked() == MotionEvent.ACTION_MOVE
                        || event.getActionMasked() == MotionEvent.ACTION_UP) {
                    MainActivity activity = (MainActivity) target;
                    activity.keepScreenOn();
                }
                return false;
            }

            // ---------- 模式 1: 弹出窗口触摸拦截 ----------
            default: {
                ListPopup listPopup = (ListPopup) target;
                int action = event.getAction();
                int x = (int) event.getX();
                int y = (int) event.getY();
                // The coordinates are relative to the touched view and are compared with the
                // popup's size, so only a press inside that area starts the 250 ms timer.
                if (action == MotionEvent.ACTION_DOWN && listPopup.popup != null &&
                        listPopup.popup.isShowing() && x >= 0 && x < listPopup.popup.getWidth() && y >= 0 && y < listPopup.popup.getHeight()) {
                    // 在弹窗范围内按下时延迟 250ms 执行任务，抬起时取消
                    listPopup.handler.postDelayed(listPopup.resizeRunnable, 250);
                } else if (action == MotionEvent.ACTION_UP) {
                    // Lifting the finger before 250 ms cancels the runnable, so only a press held
                    // that long runs it.
                    listPopup.handler.removeCallbacks(listPopup.resizeRunnable);
                }
                return false;
            }
        }
    }
}
