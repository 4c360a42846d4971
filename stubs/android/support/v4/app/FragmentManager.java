// Stand-in for the Android support library (FragmentManager): shows one fragment
// at a time in a container, keeps the replaced ones on a back stack, tells its listeners of
// every change and detaches the fragments that go.
package android.support.v4.app;

import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class FragmentManager {
    public interface OnBackStackChangedListener {
        void onBackStackChanged();
    }

    private final FragmentActivity myActivity;
    private final List<OnBackStackChangedListener> myListeners = new ArrayList<>();
    private final Deque<Fragment> myBackStack = new ArrayDeque<>();
    private Fragment myShown;
    private int myContainerId;

    FragmentManager(FragmentActivity activity) {
        myActivity = activity;
    }

    public void addOnBackStackChangedListener(OnBackStackChangedListener listener) {
        myListeners.add(listener);
    }

    public void removeOnBackStackChangedListener(OnBackStackChangedListener listener) {
        myListeners.remove(listener);
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentById(int id) {
        return id == myContainerId ? myShown : null;
    }

    public int getBackStackEntryCount() {
        return myBackStack.size();
    }

    /** Pops the back stack: the shown fragment goes, the previous one comes back with a new view. */
    public void popBackStack() {
        // The pop runs at once; the support library's popBackStack only queues it
        // (popBackStackImmediate is the one that runs at once).
        if (!myBackStack.isEmpty()) {
            removeView(myShown);
            myShown.onDetach();
            show(myBackStack.pop());
        }
    }

    /** The activity goes: the shown fragment loses its view, and every fragment is detached. */
    void destroy() {
        if (myShown != null) {
            removeView(myShown);
            myShown.onDetach();
            myShown = null;
        }
        for (Fragment fragment : myBackStack) {
            fragment.onDetach();
        }
    }

    Fragment getShownFragment() {
        return myShown;
    }

    void replace(int containerId, Fragment fragment, boolean addToBackStack) {
        if (myShown != null) {
            removeView(myShown);
            if (addToBackStack) {
                myBackStack.push(myShown);
            }
        }
        myContainerId = containerId;
        fragment.myActivity = myActivity;
        fragment.onAttach(myActivity);
        fragment.onCreate(null);
        show(fragment);
    }

    private void show(Fragment fragment) {
        ViewGroup container = (ViewGroup) myActivity.findViewById(myContainerId);
        fragment.myView = fragment.onCreateView(myActivity.getLayoutInflater(), container, null);
        container.addView(fragment.myView);
        fragment.onViewCreated(fragment.myView, null);
        myShown = fragment;
        myActivity.invalidateOptionsMenu();
        // Listeners here hear of every fragment shown, even one put in by a replace kept off the
        // back stack; the support library calls them only when the back stack changes.
        for (OnBackStackChangedListener listener : new ArrayList<>(myListeners)) {
            listener.onBackStackChanged();
        }
    }

    private void removeView(Fragment fragment) {
        fragment.onDestroyView();
        ((ViewGroup) fragment.myView.getParent()).removeView(fragment.myView);
        fragment.myView = null;
    }
}
