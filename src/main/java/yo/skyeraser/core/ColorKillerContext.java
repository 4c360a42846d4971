/*
 * Holds mutable state for colour kills: the colour array of the last kill and a running flag, both
 * set by callers.
 */
package yo.skyeraser.core;

/**
 * The colours of the last colour kill, kept to rerun it, and whether a kill is running.
 */
public class ColorKillerContext {
    private int[] myColorsToKill;
    private boolean myIsInProgress;

    public int[] getColorsToKill() {
        return myColorsToKill;
    }

    public void setColorsToKill(int[] colorsToKill) {
        // The array itself is kept, not a copy, so later changes to it by the caller show here.
        myColorsToKill = colorsToKill;
    }

    public boolean isInProgress() {
        return myIsInProgress;
    }

    public void setInProgress(boolean inProgress) {
        myIsInProgress = inProgress;
    }
}
