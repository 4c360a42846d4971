// Stand-in for the Android support library (ViewCompat, shortened name); hands on to the Android
// framework.
package android.support.v4.view;

import android.view.View;

public class ae {
    public static int j(View view) {
        return view.getPaddingStart();
    }

    public static int k(View view) {
        return view.getPaddingEnd();
    }

    public static void a(View view, float translationX) {
        view.setTranslationX(translationX);
    }
}
