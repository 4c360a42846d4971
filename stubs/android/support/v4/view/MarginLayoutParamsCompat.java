// Stand-in for the Android support library (MarginLayoutParamsCompat); hands on to the Android
// framework.
package android.support.v4.view;

import android.view.ViewGroup.MarginLayoutParams;

public class MarginLayoutParamsCompat {
    public static int getMarginStart(MarginLayoutParams lp) {
        return lp.getMarginStart();
    }

    public static int getMarginEnd(MarginLayoutParams lp) {
        return lp.getMarginEnd();
    }

    public static void setMarginStart(MarginLayoutParams lp, int margin) {
        lp.setMarginStart(margin);
    }

    public static void setMarginEnd(MarginLayoutParams lp, int margin) {
        lp.setMarginEnd(margin);
    }
}
