// Stand-in for the Android support library (FragmentActivity): an Activity that hosts fragments
// through its FragmentManager and hands the shown one the options menu, item selection,
// configuration changes and its own end.
package android.support.v4.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;

public class FragmentActivity extends Activity {
    private FragmentManager myFragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (myFragmentManager == null) {
            myFragmentManager = new FragmentManager(this);
        }
        return myFragmentManager;
    }

    private Fragment getMenuFragment() {
        Fragment fragment = getSupportFragmentManager().getShownFragment();
        // Only the shown fragment gets the menu calls here; the support library's FragmentActivity
        // passes them to every added fragment that has an options menu.
        return fragment != null && fragment.myHasOptionsMenu ? fragment : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Fragment fragment = getMenuFragment();
        if (fragment != null) {
            fragment.onCreateOptionsMenu(menu, getMenuInflater());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment fragment = getMenuFragment();
        return (fragment != null && fragment.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        getSupportFragmentManager().destroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Fragment fragment = getSupportFragmentManager().getShownFragment();
        if (fragment != null) {
            fragment.onConfigurationChanged(newConfig);
        }
    }
}
