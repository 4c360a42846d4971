// Stand-in for the Android support library (ActionBar); the framework's action bar underneath.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar myActionBar;

    ActionBar(android.app.ActionBar actionBar) {
        myActionBar = actionBar;
    }

    public void setTitle(CharSequence title) {
        myActionBar.setTitle(title);
    }
}
