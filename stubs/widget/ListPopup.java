// Stand-in for appcompat's internal list popup window, which the app's shrinking build renamed:
// only what its touch interceptor uses: the popup, the handler it posts to and its resize runnable.
package widget;

import android.os.Handler;
import android.widget.PopupWindow;

public class ListPopup {
    public final PopupWindow popup;
    public final Handler handler;
    public final Runnable resizeRunnable;

    public ListPopup(PopupWindow popup, Handler handler, Runnable resizeRunnable) {
        this.popup = popup;
        this.handler = handler;
        this.resizeRunnable = resizeRunnable;
    }
}
