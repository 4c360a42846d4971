/*
 * Declares the callbacks of a colour kill. A kill can be started from a point, from a set of
 * colours, or from arrays of x and y coordinates.
 */
package yo.skyeraser;

import android.graphics.Bitmap;

/**
 * Receives the magic wand's steps: the mask before a kill, the kill itself and its end.
 */
public interface OnColorKillListener {
    void onColorKill(float x, float y);

    void onColorKill(int[] colors);

    void onColorKill(int[] xs, int[] ys);

    void onPreColorKill(Bitmap mask);

    void onPostColorKill();
}
