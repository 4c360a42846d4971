// Stand-in for the Android support library (FragmentTransaction): one replace, optionally on the
// back stack, carried out by the FragmentManager when committed.
package android.support.v4.app;

public class FragmentTransaction {
    private final FragmentManager myManager;
    private int myContainerId;
    private Fragment myFragment;
    private boolean myAddToBackStack;

    FragmentTransaction(FragmentManager manager) {
        myManager = manager;
    }

    public FragmentTransaction replace(int containerId, Fragment fragment) {
        myContainerId = containerId;
        myFragment = fragment;
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        myAddToBackStack = true;
        return this;
    }

    /**
     * Replaces at once and returns nothing, unlike the support library, whose commit is scheduled
     * and returns an int.
     */
    public void commit() {
        myManager.replace(myContainerId, myFragment, myAddToBackStack);
    }
}
