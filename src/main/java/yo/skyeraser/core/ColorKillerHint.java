/*
 * Tracks one swipe: start fixes the photo pixel where the swipe began, while move and end only
 * update the screen point.
 */
package yo.skyeraser.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Keeps where the magic wand's hint is while the user swipes: the screen point, and the photo
 * pixel where the swipe started. The view draws nothing from it.
 */
public class ColorKillerHint {
    private int myX;
    private int myY;
    private int myBitmapX;
    private int myBitmapY;

    public ColorKillerHint(Bitmap photo, Bitmap redBuffer, int maskColor, int alpha) {
    }

    public void start(int x, int y, int bitmapX, int bitmapY, Matrix drawMatrix) {
        myBitmapX = bitmapX;
        myBitmapY = bitmapY;
        // Starting also sets the screen point, so a swipe with no move still has its first
        // position.
        move(x, y);
    }

    public void move(int x, int y) {
        myX = x;
        myY = y;
    }

    public void end(int x, int y) {
        move(x, y);
    }
}
