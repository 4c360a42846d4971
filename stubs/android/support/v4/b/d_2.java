// Stand-in for the Android support library (ContextCompat, shortened name); hands on to the
// Android framework.
package android.support.v4.b;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class d_2 {
    public static int c(Context context, int id) {
        return context.getColor(id);
    }

    public static Drawable a(Context context, int id) {
        return context.getDrawable(id);
    }
}
