// Stand-in for the Android support library (MarginLayoutParamsCompat, shortened name); hands on
// to the Android framework.
package android.support.v4.view;

import android.view.ViewGroup.MarginLayoutParams;

public class n {
    public static int a(MarginLayoutParams lp) {
        return lp.getMarginStart();
    }

    public static int b(MarginLayoutParams lp) {
        return lp.getMarginEnd();
    }

    public static void a(MarginLayoutParams lp, int margin) {
        lp.setMarginStart(margin);
    }

    public static void b(MarginLayoutParams lp, int margin) {
        lp.setMarginEnd(margin);
    }
}
