/*
 * Stateless static geometry helpers that build fit and center-crop matrices, recenter or grow
 * rectangles, and interpolate between two rectangles.
 */
package yo.skyeraser.utils;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

public final class ScalingUtils {

    private ScalingUtils() {
    }

    /**
     * Overwrites result with a uniform scale plus translation that fits the whole photo inside
     * width x height and centers it.
     */
    public static void fitToCenter(int width, int height, int photoWidth, int photoHeight, Matrix result) {

        RectF srcRect = new RectF(0, 0, photoWidth, photoHeight);
        RectF destRect = new RectF(0, 0, width, height);
        result.setRectToRect(srcRect, destRect, Matrix.ScaleToFit.CENTER);
    }

    /**
     * Rect.centerX is an integer, so for odd sizes the centering is exact only to within one
     * pixel.
     */
    public static void moveToCenter(Rect rect, int centerX, int centerY) {
        int deltaX = centerX - rect.centerX();
        int deltaY = centerY - rect.centerY();
        rect.offset(deltaX, deltaY);
    }

    /**
     * Grows the crop rect, keeping its aspect ratio, until it is at least as wide and as tall as
     * the canvas; once it covers the canvas, it slides the rect so that no canvas edge lies
     * outside it. Example: a 100x50 crop on a 200x200 canvas is inset by -50,-25 to 200x100, then
     * by -100,-50 to 400x200. A crop that is already larger is only moved.
     */
    public static void changeToFit(RectF junoCropRect, RectF junoCanvasRect) {
        float junoRatio = junoCropRect.width() / junoCropRect.height();
        if (junoCropRect.width() < junoCanvasRect.width()) {
            float delta = junoCropRect.width() - junoCanvasRect.width();
            // delta is negative here, so inset widens each side by half the shortfall.
            junoCropRect.inset(delta / 2f, delta / junoRatio / 2f);
        }
        if (junoCropRect.height() < junoCanvasRect.height()) {
            float delta = junoCropRect.height() - junoCanvasRect.height();
            junoCropRect.inset(delta * junoRatio / 2f, delta / 2f);
        }
        if (junoCropRect.width() >= junoCanvasRect.width() && junoCropRect.height() >= junoCanvasRect.height()) {
            if (junoCropRect.left > junoCanvasRect.left) {
                junoCropRect.offsetTo(junoCanvasRect.left, junoCropRect.top);
            }
            if (junoCropRect.top > junoCanvasRect.top) {
                junoCropRect.offsetTo(junoCropRect.left, junoCanvasRect.top);
            }
            if (junoCropRect.right < junoCanvasRect.right) {
                junoCropRect.offset(junoCanvasRect.right - junoCropRect.right, 0);
            }
            if (junoCropRect.bottom < junoCanvasRect.bottom) {
                junoCropRect.offset(0, junoCanvasRect.bottom - junoCropRect.bottom);
            }
        }
    }

    /**
     * Appends to matrixToSet a scale that makes the content cover the container, then a rounded
     * shift that centers the overflow. Comparing cross products avoids division: for 200x100
     * content in a 100x100 container, 20000 > 10000, so scale = 1 by height and dx = -50.
     */
    public static void centerCrop(int contentWidth, int contentHeight, int containerWidth,
                                  int containerHeight, Matrix matrixToSet) {
        float scale;
        float dx = 0f;
        float dy =  0f;
        int xSideIfCropped = contentWidth * containerHeight;
        int ySideIfCropped = containerWidth * contentHeight;

        if (xSideIfCropped > ySideIfCropped) {
            scale = ((float) containerHeight) / contentHeight;
            dx = (containerWidth - contentWidth * scale) * 0.5f;
        } else {
            scale = ((float) containerWidth) / contentWidth;
            dy = (containerHeight - contentHeight * scale) * 0.5f;
        }
        matrixToSet.postScale(scale, scale);
        matrixToSet.postTranslate(Math.round(dx), Math.round(dy));
    }

    /**
     * percent 0 gives source and 1 gives target; 0.25 between a left of 0 and a left of 100 gives
     * 25. Values outside 0..1 extrapolate.
     */
    public static void interpolateRect(RectF result, float percent, RectF source, RectF target) {
        result.left = source.left * (1 - percent) + target.left * (percent);
        result.top = source.top * (1 - percent) + target.top * (percent);
        result.right = source.right * (1 - percent) + target.right * (percent);
        result.bottom = source.bottom * (1 - percent) + target.bottom * (percent);
    }
}
