/*
 * Holds the geometry shared by the crop editor layers: view size, bitmap size, the frame
 * rectangle, and the bitmap-to-screen matrix with its inverse. A caller submits a matrix through
 * submitPositionMatrix, which stores it and reports whether the image still covers the frame.
 * getCorrectScaleMatrix and getCorrectMoveMatrix take a proposed change to the current matrix and
 * shift or rescale it to keep the frame covered, or return null. getCrop, getPhotoPivot and
 * getPhotoScale read the frame back in bitmap terms, converted by the real photo sample size. The
 * lock flag is held for the duration of any animation started through startAnimation.
 */
package yo.skyeraser.core.editor;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.skyeraser.utils.Logger;
import yo.skyeraser.utils.ScalingUtils;

public class LayersCoordinator {

    private static final String LOG_TAG = "LayersCoordinator";

    private int viewHeight;
    private int viewWidth;

    private int bitmapHeight;
    private int bitmapWidth;

    private final View baseView;
    /**
     * Maps bitmap pixels to view pixels; only submitPositionMatrixInternal assigns it, and it
     * refreshes scr2BmpMatrix as the inverse each time.
     */
    private final Matrix bmp2ScrMatrix = new Matrix();
    private final Matrix scr2BmpMatrix = new Matrix();

    /**
     * Frame in view pixels, kept in matching integer and float forms by setFrameRect.
     */
    private final Rect frameRect = new Rect();
    private final RectF frameRectF = new RectF();
    /**
     * 5dp in pixels, used as the frame inset on top, left and right.
     */
    private final int frameNewPadding;

    /**
     * Scratch rectangles reused across calls; several methods overwrite them, so their contents
     * are valid only right after the call that filled them.
     */
    private final Rect reuseRect = new Rect();
    private final RectF reuseRectF = new RectF();
    private final RectF reuseRectF2 = new RectF();
    /**
     * 10dp in pixels: how much of the image must stay above the frame bottom.
     */
    private final int minimalVisibleImageHeight;

    /**
     * Scratch matrices holding the current matrix combined with a probe, one for the scale path
     * and one for the move path.
     */
    private Matrix myTempScalePositionMatrix = new Matrix();
    private Matrix myTempMovePositionMatrix = new Matrix();
    /**
     * Kept only so that the log line appears when the result changes.
     */
    private boolean myLastPositionMatrixStatus;
    private boolean locked;

    private LandscapeInfo.DisplayModeParams myDisplayParams;
    /**
     * 1 means the bitmap pixels are used as they are, with no conversion.
     */
    private int myRealPhotoSampleSize = 1;
    private GetCurrentMatrixCallback currentMatrixCallback;


    public LayersCoordinator(View baseView) {
        this.baseView = baseView;
        frameNewPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                baseView.getContext().getResources().getDisplayMetrics());
        minimalVisibleImageHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                baseView.getContext().getResources().getDisplayMetrics());

        // The view size is still zero here, so the frame starts as (p, p, -p, 0) for padding p;
        // setViewSize replaces it once the size is known.
        setFrameRect(getStartFrameRect());
    }

    public void setFrameRect(Rect frameRect) {
        Logger.v(LOG_TAG, "setFrameRect: rect=%s", frameRect);
        this.frameRect.set(frameRect);
        this.frameRectF.set(frameRect);

    }

    public int getFramePadding() {
        return frameNewPadding;
    }


    public boolean submitPositionMatrix(Matrix matrix) {
        submitPositionMatrixInternal(matrix);

        // The matrix is stored even if it fails the check; the return value only tells the caller
        // whether the frame is still covered.
        boolean isOk = isPositionMatrixOk(matrix);
        if (myLastPositionMatrixStatus != isOk) {
            Logger.v(LOG_TAG, "submitPositionMatrix: positionMatrixOk=%b", isOk);
        }
        myLastPositionMatrixStatus = isOk;
        return isOk;
    }

    /**
     * Maps the full bitmap bounds and requires that they reach the frame bottom, keep their top at
     * least minimalVisibleImageHeight above it, overlap the frame, and span both side edges; a
     * mapped image of (0,-200,1080,1900) fails against frame bottom 1920.
     */
    public boolean isPositionMatrixOk(Matrix matrix) {
        reuseRectF.set(0, 0, bitmapWidth, bitmapHeight);
        matrix.mapRect(reuseRectF);
        reuseRectF.round(reuseRect);

        //bottom should cover the frame
        if (reuseRect.bottom < frameRect.bottom) {
            return false;
        }

        //at least minimalVisibleImageHeight of the image should stay above the frame bottom
        if (reuseRect.top > frameRect.bottom - minimalVisibleImageHeight) {
            return false;
        }

        //image should intersect with the frame
        if (!reuseRect.intersect(frameRect.left, frameRect.top, frameRect.right, frameRect.bottom)) {
            return false;
        }

        // intersect has clipped reuseRect to the frame, but a clipped left edge exceeds the
        // frame's left only when the image's own left edge did, so these side checks still give
        // the same answer.
        if (reuseRect.left > frameRect.left) {
            return false;
        }

        if (reuseRect.right < frameRect.right) {
            return false;
        }

        return true;
    }

    /*
    * the given matrix with position (and, if needed, scale) correction.
    * may be NULL, when no valid position can be reached
    * */

    public Matrix getCorrectScaleMatrix(Matrix probeMatrix) {
        // bitmapRect is an alias of reuseRectF, so each recalculateMatrixAndRect call refreshes it
        // in place. reuseRectF2 keeps the image rect under the current matrix and supplies the
        // width when both sides gap.
        RectF bitmapRect = reuseRectF;
        calculatePositionRect(bmp2ScrMatrix, reuseRectF2);
        // The probe is post-concatenated onto the current matrix, so it describes a change applied
        // on top of the present position.
        recalculateMatrixAndRect(bmp2ScrMatrix, myTempScalePositionMatrix, probeMatrix, bitmapRect);


        Matrix correctionMatrix = probeMatrix;

        //not transparent at bottom
        if (bitmapRect.bottom < frameRectF.bottom) {
            // A gap below the frame is closed by pushing the image down by exactly that gap.
            probeMatrix.postTranslate(0, frameRectF.bottom - bitmapRect.bottom);
            recalculateMatrixAndRect(bmp2ScrMatrix, myTempScalePositionMatrix, probeMatrix, bitmapRect);
        }

        boolean leftFitsToBorder = bitmapRect.left <= frameRectF.left;
        boolean rightFitsToBorder = bitmapRect.right >= frameRectF.right;


        // When only one side gaps, the image is shifted toward it; with frame left 15, image left
        // 40 and the right edge covered, the probe moves by -25.
        if (!leftFitsToBorder && rightFitsToBorder) {
            probeMatrix.postTranslate(-(bitmapRect.left - frameRectF.left), 0);
            recalculateMatrixAndRect(bmp2ScrMatrix, myTempScalePositionMatrix, probeMatrix, bitmapRect);
        } else if (leftFitsToBorder && !rightFitsToBorder) {
            probeMatrix.postTranslate(frameRectF.right - bitmapRect.right, 0);
            recalculateMatrixAndRect(bmp2ScrMatrix, myTempScalePositionMatrix, probeMatrix, bitmapRect);
        } else if (!leftFitsToBorder && !rightFitsToBorder) {
            //complex

            // no picture move, that's why check picture scaling
            float bitmapWidth = reuseRectF2.width();
            // Equal widths would give a requiredScale of 1, so null is returned instead of
            // retrying.
            if (bitmapWidth == frameRectF.width()) {
                //impossible, something wrong, turn off
                return null;
            }

            //required scaling factor
            float requiredScale = frameRectF.width() / bitmapWidth;
            //change probe to obtain zero x delta
            probeMatrix.setScale(requiredScale, requiredScale);

            // setScale discards any translation already posted and makes the probe a pure scale
            // that matches the current image width to the frame; a 1050 frame over a 700 image
            // gives 1.5. The recursive result is returned, and the top check below reads
            // bitmapRect as the recursion left it.
            correctionMatrix = getCorrectScaleMatrix(probeMatrix);
        }

        //too little of the image stays visible above the frame bottom
        if (bitmapRect.top > frameRectF.bottom - minimalVisibleImageHeight) {
            return null;
        }

        return correctionMatrix;
    }

    /*
    * the given matrix with position correction.
    * may be NULL, when the position can't be corrected
    * */
    public Matrix getCorrectMoveMatrix(Matrix probeMatrix) {
        // Each correction here applies only if the current image (origRect) already lies beyond
        // that frame edge, so a move can slide the image up to an edge but cannot uncover one that
        // was covered; otherwise null is returned.
        RectF bitmapRect = reuseRectF;

        recalculateMatrixAndRect(bmp2ScrMatrix, myTempMovePositionMatrix, probeMatrix, bitmapRect);


        RectF origRect = reuseRectF2;
        calculatePositionRect(bmp2ScrMatrix, origRect);

        // A probe that needs no correction is returned unchanged.
        if (isPositionMatrixOk(myTempMovePositionMatrix)) {
            return probeMatrix;
        }


        //not transparent at bottom
        if (bitmapRect.bottom < frameRectF.bottom) {
            float delta = origRect.bottom - frameRect.bottom;
            if (delta > 0) {
                // The image is clamped onto the frame bottom; a probed bottom of 1880 against a
                // frame bottom of 1920 adds a +40 translation.
                probeMatrix.postTranslate(0, frameRectF.bottom - bitmapRect.bottom);
                recalculateMatrixAndRect(bmp2ScrMatrix, myTempMovePositionMatrix, probeMatrix, bitmapRect);
            } else {
                return null;
            }
        }


        //keep at least minimalVisibleImageHeight of the image above the frame bottom
        float topLimit = frameRectF.bottom - minimalVisibleImageHeight;
        // Clamps the top back to topLimit, but only if the current top already lies above that
        // limit.
        if (bitmapRect.top > topLimit) {
            float delta = topLimit - origRect.top;
            if (delta > 0) {
                probeMatrix.postTranslate(0, -(bitmapRect.top - topLimit));
                recalculateMatrixAndRect(bmp2ScrMatrix, myTempMovePositionMatrix, probeMatrix, bitmapRect);
            } else {
                return null;
            }
        }



        boolean leftFitsToBorder = bitmapRect.left <= frameRectF.left;
        boolean rightFitsToBorder = bitmapRect.right >= frameRectF.right;



        // When both sides gap, only the left edge is corrected.
        if (!leftFitsToBorder || !rightFitsToBorder) {
            if (!leftFitsToBorder) {
                float delta = frameRect.left - origRect.left;
                if (delta > 0) {
                    probeMatrix.postTranslate(-(bitmapRect.left - frameRectF.left), 0);
                    recalculateMatrixAndRect(bmp2ScrMatrix, myTempMovePositionMatrix, probeMatrix, bitmapRect);
                } else {
                    return null;
                }
            } else {
                float delta = origRect.right - frameRect.right;
                if (delta > 0) {
                    probeMatrix.postTranslate(frameRectF.right - bitmapRect.right, 0);
                    recalculateMatrixAndRect(bmp2ScrMatrix, myTempMovePositionMatrix, probeMatrix, bitmapRect);
                } else {
                    return null;
                }
            }

            reuseRectF.set(0, 0, bitmapWidth, bitmapHeight);
            myTempScalePositionMatrix.mapRect(reuseRectF);
        }


        return probeMatrix;
    }

    /**
     * Sets scratch to origin followed by newVersion and maps the bitmap bounds through it, giving
     * where the image would land on screen if the probe were applied.
     */
    private void recalculateMatrixAndRect(Matrix origin, Matrix scratch, Matrix newVersion, RectF result) {
        result.set(0, 0, bitmapWidth, bitmapHeight);
        scratch.reset();
        scratch.set(origin);
        scratch.postConcat(newVersion);
        scratch.mapRect(result);
    }

    private void calculatePositionRect(Matrix origin, RectF result) {
        result.set(0, 0, bitmapWidth, bitmapHeight);
        bmp2ScrMatrix.mapRect(result);
    }

    private void submitPositionMatrixInternal(Matrix matrix) {
        bmp2ScrMatrix.set(matrix);
        // Matrix.invert returns false and leaves scr2BmpMatrix unchanged when the matrix cannot be
        // inverted.
        bmp2ScrMatrix.invert(scr2BmpMatrix);
    }


    /**
     * Reads only the x scale entry, which equals the zoom as long as the matrix holds no rotation
     * or skew.
     */
    public float getScale() {
        float[] values = new float[9];
        bmp2ScrMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Starts from the image rect on screen and hands it, together with the frame, to
     * ScalingUtils.changeToFit. A new RectF is returned, so later scratch use does not alter it.
     */
    public RectF getValidBitmapRect() {
        RectF result = new RectF();
        reuseRectF.set(0, 0, bitmapWidth, bitmapHeight);
        bmp2ScrMatrix.mapRect(reuseRectF);

        RectF toFit = reuseRectF2;
        toFit.set(frameRect);

        result.set(reuseRectF);
        ScalingUtils.changeToFit(result, toFit);

        return result;
    }

    public void invalidate() {
        baseView.invalidate();
    }

    /**
     * Also resets the frame to the start frame for this size; 1080x1920 with 15px padding gives
     * (15,15,1065,1920).
     */
    public void setViewSize(int width, int height) {
        Logger.v(LOG_TAG, "setViewSize: width=%d, height=%d", width, height);

        viewWidth = width;
        viewHeight = height;
        setFrameRect(getStartFrameRect());
    }

    public void setBitmapSize(int width, int height) {
        Logger.v(LOG_TAG, "setBitmapSize: width=%d, height=%d", width, height);
        bitmapWidth = width;
        bitmapHeight = height;
    }

    /**
     * Maps the frame through a fresh inverse of the current matrix into bitmap pixels and rounds
     * it; at scale 2 with the image origin at (15,15), frame (15,15,1065,1920) becomes
     * (0,0,525,953).
     */
    public Rect getCrop() {
        Matrix invert = new Matrix();
        bmp2ScrMatrix.invert(invert);

        RectF toCrop = new RectF();
        toCrop.set(frameRect);
        invert.mapRect(toCrop);

        Rect crop = new Rect();
        toCrop.round(crop);
        return crop;
    }


    /**
     * With display params, the pivot is divided by the sample size using integer division,
     * translated so that it lands at the bottom centre of the view, then scaled about that point.
     * Pivot (2000,3000) with sample size 2 in a 1080x1920 view becomes (1000,1500) and is shifted
     * by (-460,420) to (540,1920). Without params, the bitmap is fitted by ScalingUtils.centerCrop
     * into the padded frame size and then offset by the padding.
     */
    public Matrix getStartPhotoMatrix() {
        int startDrawingPosition = frameNewPadding;

        Matrix startMatrix = new Matrix();
        if (myDisplayParams != null) {
            int dpivX = myDisplayParams.getPivotX() / myRealPhotoSampleSize;
            int dpivY = myDisplayParams.getPivotY() / myRealPhotoSampleSize;
            startMatrix.postTranslate(
                    // x
                    (dpivX - viewWidth / 2) * -1,
                    //y
                    (viewHeight - dpivY)
            );
            startMatrix.postScale(
                    myDisplayParams.getScale() * myRealPhotoSampleSize ,
                    myDisplayParams.getScale() * myRealPhotoSampleSize,
                    viewWidth / 2,
                    viewHeight);
        } else {
            Rect endFrame = new Rect(
                    startDrawingPosition,
                    startDrawingPosition,
                    viewWidth - startDrawingPosition,
                    viewHeight);
            ScalingUtils.centerCrop(bitmapWidth, bitmapHeight, endFrame.width(), endFrame.height(), startMatrix);
            startMatrix.postTranslate(startDrawingPosition, startDrawingPosition);
        }
        return startMatrix;
    }

    public Rect getStartFrameRect() {
        int startDrawingPosition = frameNewPadding;


        return new Rect(
                startDrawingPosition,
                startDrawingPosition,
                viewWidth - startDrawingPosition,
                viewHeight);
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Sets a listener on the animation that raises the lock when it starts and clears it when it
     * ends.
     */
    public void startAnimation(Animation animation) {
        animation.setAnimationListener(new ReleaseLockAnimationListener());
        baseView.startAnimation(animation);
    }

    /**
     * Uses the inverse stored by submitPositionMatrix, unlike getCrop, which inverts afresh.
     */
    public RectF getFrameRectOnBitmap() {
        RectF result = new RectF();
        result.set(frameRect);
        scr2BmpMatrix.mapRect(result);
        return result;
    }

    public void setGetCurrentMatrixCallback(GetCurrentMatrixCallback getCurrentMatrixCallback) {
        this.currentMatrixCallback = getCurrentMatrixCallback;
    }

    public void setRealPhotoSampleSize(int realPhotoSampleSize) {
        Logger.v(LOG_TAG, "setRealPhotoSampleSize: realPhotoSampleSize=%d", realPhotoSampleSize);

        myRealPhotoSampleSize = realPhotoSampleSize;
    }

    /**
     * Dividing by the sample size undoes the multiplication in getStartPhotoMatrix; a matrix scale
     * of 0.8 with sample size 2 reports 0.4.
     */
    public float getPhotoScale() {
        float scale = getScale();
        Logger.v(LOG_TAG, "getPhotoScale: scale=%f, myRealPhotoSampleSize=%d", scale, myRealPhotoSampleSize);
        if (myRealPhotoSampleSize > 1) {
            scale = scale / myRealPhotoSampleSize;
        }
        return scale;
    }

    /**
     * Bottom centre of the frame in bitmap pixels, scaled back to real-photo pixels; a frame on
     * the bitmap of (0,0,525,952.5) with sample size 2 gives (263,953), then (526,1906).
     */
    public Point getPhotoPivot() {
        RectF photoRect = getFrameRectOnBitmap();
        Point point = new Point(
                Math.round(photoRect.left) + Math.round(photoRect.width() / 2),
                Math.round(photoRect.bottom)
        );
        if (myRealPhotoSampleSize > 1) {
            point.x = point.x * myRealPhotoSampleSize;
            point.y = point.y * myRealPhotoSampleSize;
        }
        Logger.v(LOG_TAG, "getPhotoPivot: point=%s, myRealPhotoSampleSize=%d", point, myRealPhotoSampleSize);
        return point;
    }

    /**
     * Read only by getStartPhotoMatrix; null selects its centre-crop start.
     */
    public void setStartPivotAndScale(LandscapeInfo.DisplayModeParams displayParams) {
        myDisplayParams = displayParams;
    }

    interface GetCurrentMatrixCallback {
        Matrix getCurrentMatrix();
    }

    /**
     * Sets the shared locked flag that isLocked reports, for as long as the animation runs.
     */
    private class ReleaseLockAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
            locked = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            locked = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
