// Stand-in for the Android support library (DrawableCompat, shortened name); hands on to the
// Android framework.
package android.support.v4.c.a;

import android.graphics.drawable.Drawable;

public class a_2 {
    /** Wraps the drawable for tinting: a mutable copy, so the shared resource stays untinted. */
    public static Drawable f(Drawable drawable) {
        return drawable.mutate();
    }

    public static void a(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }
}
