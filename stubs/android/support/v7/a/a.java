// Stand-in for the Android support library (ActionBar, shortened name); the framework's action
// bar underneath.
package android.support.v7.a;

import android.app.ActionBar;

public class a {
    private final ActionBar myActionBar;

    a(ActionBar actionBar) {
        myActionBar = actionBar;
    }

    public void a(CharSequence title) {
        myActionBar.setTitle(title);
    }
}
