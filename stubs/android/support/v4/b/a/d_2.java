// Stand-in for the Android support library (ResourcesCompat, shortened name); hands on to the
// Android framework.
package android.support.v4.b.a;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class d_2 {
    public static Drawable a(Resources resources, int id, Resources.Theme theme) {
        return resources.getDrawable(id, theme);
    }
}
