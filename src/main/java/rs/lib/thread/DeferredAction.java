/*
 * Coalesces requests for an action: invalidate only raises a flag, and apply runs the action once
 * for each raised flag.
 */
package rs.lib.thread;

/**
 * Runs its action once on apply() after any number of invalidate() calls, and not at all when
 * nothing was invalidated since the last apply().
 */
public class DeferredAction {
    private final Runnable myAction;
    private boolean myIsPending;

    public DeferredAction(Runnable action, String name) {
        myAction = action;
    }

    public void invalidate() {
        myIsPending = true;
    }

    public void apply() {
        if (myIsPending) {
            // Cleared before running, so an invalidate() from inside the action schedules one more
            // run on the next apply().
            myIsPending = false;
            myAction.run();
        }
    }
}
