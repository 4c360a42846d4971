// Stand-in for the Android support library (GravityCompat); hands on to the Android framework.
package android.support.v4.view;

import android.graphics.Rect;
import android.view.Gravity;

public class GravityCompat {
    public static void apply(int gravity, int w, int h, Rect container, Rect outRect, int layoutDirection) {
        Gravity.apply(gravity, w, h, container, outRect, layoutDirection);
    }
}
