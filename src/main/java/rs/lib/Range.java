/*
 * Holds an immutable pair of float bounds; the constructor takes any start and end as given,
 * without ordering them.
 */
package rs.lib;

public class Range {
    private final float myStart;
    private final float myEnd;

    public Range(float start, float end) {
        myStart = start;
        myEnd = end;
    }

    public float getStart() {
        return myStart;
    }

    public float getEnd() {
        return myEnd;
    }
}
