// Stand-in for the Android support library (MotionEventCompat, shortened name); hands on to the
// Android framework.
package android.support.v4.view;

import android.view.MotionEvent;

public class s {
    public static int a(MotionEvent event) {
        return event.getActionMasked();
    }
}
