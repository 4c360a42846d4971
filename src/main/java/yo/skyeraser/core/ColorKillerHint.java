package yo.skyeraser.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Keeps where the magic wand's hint is while the user swipes: the screen point, and the photo
 * pixel where the swipe started.
 */
public class ColorKillerHint {
    private final Bitmap myPhoto;
    private final Bitmap myRedBuffer;
    private final int myMaskColor;
    private final int myAlpha;
    private int myX;
    private int myY;
    private int myBitmapX;
    private int myBitmapY;
    private Matrix myDrawMatrix;

    public ColorKillerHint(Bitmap photo, Bitmap redBuffer, int maskColor, int alpha) {
        myPhoto = photo;
        myRedBuffer = redBuffer;
        myMaskColor = maskColor;
        myAlpha = alpha;
    }

    public void start(int x, int y, int bitmapX, int bitmapY, Matrix drawMatrix) {
        myBitmapX = bitmapX;
        myBitmapY = bitmapY;
        myDrawMatrix = drawMatrix;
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
