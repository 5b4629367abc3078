// Stand-in for appcompat's internal list popup window, under the name the app's shrinking build gave it:
// only what its touch interceptor uses: the popup (z), the handler it posts to (v) and its resize runnable (r).
package l;

import android.os.Handler;
import android.widget.PopupWindow;

public class g2_2 {
    public final PopupWindow z;
    public final Handler v;
    public final Runnable r;

    public g2_2(PopupWindow z, Handler v, Runnable r) {
        this.z = z;
        this.v = v;
        this.r = r;
    }
}
