/*
 * Receives the new horizon level as an int each time the level changes.
 */
package yo.skyeraser.core;

public interface HorizonChangeCallback {
    void onChange(int level);
}
