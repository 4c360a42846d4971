// Stand-in for the Android support library (AppCompatActivity, shortened name); the framework's
// action bar underneath.
package android.support.v7.a;

import android.support.v4.app.m;

public class f extends m {
    public a getSupportActionBar() {
        return getActionBar() == null ? null : new a(getActionBar());
    }
}
