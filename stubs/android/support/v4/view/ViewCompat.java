// Stand-in for the Android support library (ViewCompat); hands on to the Android framework.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static int getPaddingStart(View view) {
        return view.getPaddingStart();
    }

    public static int getPaddingEnd(View view) {
        return view.getPaddingEnd();
    }

    public static void setTranslationX(View view, float translationX) {
        view.setTranslationX(translationX);
    }
}
