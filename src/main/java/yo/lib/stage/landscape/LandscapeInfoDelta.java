/*
 * Holds one public boolean flag, which is set when the horizon level is among the changes.
 */
package yo.lib.stage.landscape;

/**
 * What changed in a LandscapeInfo since its last apply().
 */
public class LandscapeInfoDelta {
    public boolean horizonLevel;
}
