/*
 * Carries an event type name together with an untyped delta value for listeners.
 */
package rs.lib.event;

public class DeltaEvent {
    public final String type;
    public final Object delta;

    public DeltaEvent(String type, Object delta) {
        this.type = type;
        this.delta = delta;
    }
}
