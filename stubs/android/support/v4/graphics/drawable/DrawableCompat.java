// Stand-in for the Android support library (DrawableCompat); hands on to the Android
// framework.
package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

public class DrawableCompat {
    /** Wraps the drawable for tinting: a mutable copy, so the shared resource stays untinted. */
    public static Drawable wrap(Drawable drawable) {
        return drawable.mutate();
    }

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }
}
