// Stand-in for the Android support library (AppCompatActivity); the framework's action bar
// underneath.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
    public ActionBar getSupportActionBar() {
        // Wraps anew on every call, unlike the support library, which keeps one ActionBar.
        return getActionBar() == null ? null : new ActionBar(getActionBar());
    }
}
