/*
 * Runs colour-based removal of pixels through native code in the "hsv" library. A caller sets a
 * photo and a mask, then calls one of the cutPixels overloads. Each overload replaces the mask
 * with Bitmap.createBitmap(myMask) and lets native code mark matching photo pixels in it with the
 * mask colour. The HSV and composite thresholds live in native state: every setter stores the Java
 * value and pushes it through the matching native update.
 */
package yo.skyeraser.cv;

import android.graphics.Bitmap;

public class ColorKiller {
    /**
     * Only the first entry, 40, is read back, through getColorRange.
     */
    public static final int[] COLOR_RANGE = new int[]{40, 10, 10};
    private static final String TAG = ColorKiller.class.getCanonicalName();
    private final int myMaskColor;
    private Bitmap myPhoto;
    private Bitmap myMask;
    private float[] mySourceColor;

    float THRESHOLD_H = 15.0f;
    float THRESHOLD_S = 0.8f;
    float THRESHOLD_V = 0.8f;
    private float myHue = 70.0f;
    private float mySaturation = 0.15f;
    private float myValue = 70.0f;

    private int myCompositeThreshold = 15;

    public ColorKiller(int maskColor) {
        myMaskColor = maskColor;
        // Sends the default hue 70, saturation 0.15 and value 70, and the composite threshold 15,
        // to native code at construction, before any cut can run.
        updateThresholdValues();
        updateCompositeThreshold(myCompositeThreshold);
    }

    static {
        // Runs when the class is initialised, so the native methods are bound before the
        // constructor calls them; a missing library throws UnsatisfiedLinkError here.
        System.loadLibrary("hsv");
    }

    public int getCompositeThreshold() {
        return myCompositeThreshold;
    }

    public void setCompositeThreshold(int compositeThreshold) {
        myCompositeThreshold = compositeThreshold;
        updateCompositeThreshold(compositeThreshold);
    }

    /**
     * Both coordinates are truncated toward zero, so 10.7 becomes column 10. A point outside the
     * photo returns false without touching the mask. Note that the row and column go into the
     * native parameters named x and y.
     */
    public boolean cutPixels(float x, float y) {
        boolean result = false;

        if (myPhoto != null) {
            int height = myPhoto.getHeight();
            int width = myPhoto.getWidth();
            int row = (int)y;
            int column = (int)x;
            if (0 <= row && row < height && 0 <= column && column < width) {
                // Needs a mask set through setMask; on null, Bitmap.createBitmap throws.
                myMask = Bitmap.createBitmap(myMask);
                processHsv(myPhoto, myMask, row, column, myMaskColor);

                result = true;
            }
        }

        return result;
    }

    /**
     * Unlike the point overload, this one only checks that a photo is set; it does not check the
     * colour array.
     */
    public boolean cutPixels(int[] colors) {
        boolean result = false;

        if (myPhoto == null) {
            result = false;
        } else {
            myMask = Bitmap.createBitmap(myMask);
            processColors(myPhoto, myMask, colors, myMaskColor);

            result = true;
        }

        return result;
    }

    public boolean cutPixels(final int[] x, final int[] y) {
        boolean result = false;

        if (myPhoto == null) {
            result = false;
        } else {
            myMask = Bitmap.createBitmap(myMask);
            // The x and y arrays go to native code as they are; their lengths are not checked
            // here.
            processHsvPoints(myPhoto, myMask, x, y, myMaskColor);

            result = true;
        }

        return result;
    }

    public Bitmap getPhoto() {
        return myPhoto;
    }

    public void setPhoto(Bitmap sourcePhoto) {
        myPhoto = sourcePhoto;
    }

    public Bitmap getMask() {
        return myMask;
    }

    public void setMask(Bitmap bitmap) {
        myMask = bitmap;
    }

    public float[] getSourceColor() {
        return mySourceColor;
    }

    public int getColorRange() {
        return COLOR_RANGE[0];
    }

    /**
     * Sends all three current values together, so changing one channel resends the other two
     * unchanged.
     */
    private void updateThresholdValues() {
        updateThresholdValues(getHue(), getSaturation(), getValue());
    }

    public float getHue() {
        return myHue;
    }

    public void setHue(float hue) {
        myHue = hue;
        updateThresholdValues();
    }

    public float getSaturation() {
        return mySaturation;
    }

    public void setSaturation(float saturation) {
        mySaturation = saturation;
        updateThresholdValues();
    }

    public float getValue() {
        return myValue;
    }

    public void setValue(float value) {
        myValue = value;
        updateThresholdValues();
    }

    private native void processHsv(Bitmap sourceBitmap, Bitmap destinationBitmap, int x, int y, int color);

    private native void processHsvPoints(Bitmap sourceBitmap, Bitmap destinationBitmap, int[] x, int[] y, int color);

    private native void processHsvColors(Bitmap sourceBitmap, Bitmap destinationBitmap, int[] colors, int color);

    private native void processColors(Bitmap sourceBitmap, Bitmap bitmap, int[] colors, int color);

    private native void updateThresholdValues(float h, float s, float v);

    private native void updateCompositeThreshold(int value);
}
