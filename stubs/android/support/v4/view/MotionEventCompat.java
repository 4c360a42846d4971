// Stand-in for the Android support library (MotionEventCompat); hands on to the Android
// framework.
package android.support.v4.view;

import android.view.MotionEvent;

public class MotionEventCompat {
    public static int getActionMasked(MotionEvent event) {
        return event.getActionMasked();
    }
}
