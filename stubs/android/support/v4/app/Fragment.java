// Stand-in for the Android support library (Fragment): the lifecycle callbacks that the
// FragmentManager stand-in calls, and the accessors that hand on to the hosting activity.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    FragmentActivity myActivity;
    View myView;
    boolean myHasOptionsMenu;

    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onDestroyView() {
    }

    public void onDetach() {
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void setHasOptionsMenu(boolean hasMenu) {
        // Only the flag is stored; the support library's Fragment also asks its host to rebuild
        // the options menu when it is added and not hidden.
        myHasOptionsMenu = hasMenu;
    }

    public final FragmentActivity getActivity() {
        return myActivity;
    }

    public final FragmentManager getFragmentManager() {
        return myActivity == null ? null : myActivity.getSupportFragmentManager();
    }

    public final Resources getResources() {
        return myActivity.getResources();
    }

    public View getView() {
        return myView;
    }

    public final boolean isVisible() {
        return myView != null && myView.getParent() != null && myView.getVisibility() == View.VISIBLE;
    }

    public void startActivity(Intent intent) {
        myActivity.startActivity(intent);
    }
}
