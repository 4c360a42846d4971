/*
 * Keeps listeners in a list, and each dispatch walks a snapshot of that list, passing the same
 * event object to every listener.
 */
package rs.lib.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls each added listener, in the order they were added, with every dispatched event.
 */
public class Signal {
    public interface Listener {
        void onEvent(Object event);
    }

    private final List<Listener> myListeners = new ArrayList<>();

    public void add(Listener listener) {
        // Duplicates are kept, so a listener added twice gets each event twice.
        myListeners.add(listener);
    }

    public void remove(Listener listener) {
        // Removes only the first equal entry, so a listener added twice is still called once per
        // dispatch afterwards.
        myListeners.remove(listener);
    }

    public void dispatch(Object event) {
        // A copy, so a listener may add or remove listeners while it is called.
        for (Listener listener : new ArrayList<>(myListeners)) {
            listener.onEvent(event);
        }
    }
}
