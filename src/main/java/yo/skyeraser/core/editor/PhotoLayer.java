package yo.skyeraser.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import yo.skyeraser.utils.Logger;
import yo.skyeraser.utils.ScalingUtils;
import yo.skyeraser.utils.TouchMoveHelper;

/**
 * The layer containing the source bitmap being edited
 * It corresponds to the background photo
 */
public class PhotoLayer implements LayersCoordinator.GetCurrentMatrixCallback
{
    public static final String LOG_TAG               = "PhotoLayer";
    private             boolean myIsScaleInterrupted = false;
    private final       ScaleListener            myScaleListener;
    private final       LayersCoordinator        layersCoordinator;
    private final       Bitmap                   sourceBitmap;
    private final       Matrix                   positionMatrix;
    private final ScaleGestureDetector myScaleDetector;
    private final TouchMoveHelper      touchMoveHelper;

    /**
     * Constructs a PhotoLayer instance
     *
     * @param context          the context
     * @param coordinator      the layers coordinator
     * @param downSampledImage the down sampled image
     */
    public PhotoLayer(final Context context,
                      final LayersCoordinator coordinator,
                      final Bitmap downSampledImage) {
        this.layersCoordinator = coordinator;
        this.sourceBitmap = downSampledImage;
        // The matrix comes from the coordinator and is then changed in place by scaling, moving
        // and the fit animation.
        this.positionMatrix = coordinator.getStartPhotoMatrix();

        // Registers this layer so the coordinator can ask for the live position matrix through
        // getCurrentMatrix().
        coordinator.setGetCurrentMatrixCallback(this);

        myScaleListener = new ScaleListener();
        myScaleDetector = new ScaleGestureDetector(context, myScaleListener);

        // The move helper gets the same matrix instance, so drags and pinches both act on one
        // transform.
        touchMoveHelper = new TouchMoveHelper(positionMatrix, coordinator);
        // The starting position is submitted once so the coordinator knows it before the first
        // touch.
        coordinator.submitPositionMatrix(positionMatrix);
    }

    /**
     * Draws the current bitmap in the provided canvas
     *
     * @param canvas the canvas
     */
    public void onDraw(final Canvas canvas) {
        canvas.drawBitmap(sourceBitmap, positionMatrix, null);
    }

    /**
     * Processes touch events for scaling and moving the bitmap
     *
     * @param event the touch event passed by the screen
     *
     * @return true if the event has been handled, false otherwise
     */
    public boolean onTouchEvent(final MotionEvent event) {
        // The scale detector sees every event first, so isInProgress() below already reflects this
        // event.
        boolean result = myScaleDetector.onTouchEvent(event);
        // Set by onScaleEnd. The move helper is resumed with the current event, and the flag is
        // cleared, once per finished pinch.
        if (myIsScaleInterrupted) {
            touchMoveHelper.resume(event);
            myIsScaleInterrupted = false;
        }

        /**
         * If we are currently performing a scaling
         * Pause the touch move helper
         */
        if (!myScaleDetector.isInProgress()) {
            // Drags go to the move helper only while no pinch is running.
            if (touchMoveHelper.onTouchEvent(event)) {
                handleAction(event);
            }
        }
        else if (touchMoveHelper.isInProgress()) {
            touchMoveHelper.pause();
        }

        if (result) {
            handleAction(event);
        }

        return result;
    }

    /**
     * Invalidates the view and submits the new position matrix to the coordinator
     *
     * @param event the initial event
     */
    private void handleAction(final MotionEvent event) {
        layersCoordinator.invalidate();
        boolean isFixed = layersCoordinator.submitPositionMatrix(positionMatrix);

        // On finger-up, a false result from submitPositionMatrix makes the bitmap animate to the
        // coordinator's valid rectangle.
        if (event.getAction() == MotionEvent.ACTION_UP && !isFixed) {
            interpolateTransition(layersCoordinator.getValidBitmapRect());
        }
    }

    /**
     * Starts the interpolation animation which fits the bitmap to the mask
     *
     * @param rectF the bitmap coordinates rectangle
     */
    public void interpolateTransition(final RectF rectF) {
        // A null target rectangle means no animation is started.
        if (rectF != null) {
            RectF bitmapRect = new RectF(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
            RectF matrixRect = new RectF();
            // The start rectangle is the bitmap's current on-screen bounds. For example, a
            // 1000x500 bitmap with scale 2 and offset (10, 20) maps to (10, 20, 2010, 1020).
            positionMatrix.mapRect(matrixRect, bitmapRect);
            layersCoordinator.startAnimation(new BitmapAnimation(bitmapRect, matrixRect, rectF));
        }
    }

    @Override
    public Matrix getCurrentMatrix() {
        return positionMatrix;
    }

    /**
     * Handles the scale gesture event
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        public static final String LOG_TAG = PhotoLayer.LOG_TAG + "::ScaleListener";
        private float  myLastFocusX       = 0.0f;
        private float  myLastFocusY       = 0.0f;
        private Matrix myScaleMatrix      = new Matrix();
        private Matrix myTempPositionMatrix = new Matrix();

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            boolean result = false;
            final float scaleFactor = detector.getScaleFactor();
            final float focusX = detector.getFocusX();
            final float focusY = detector.getFocusY();

            Logger.v(LOG_TAG, "onScale: focusX=%f, focusY=%f", focusX, focusY);

            myScaleMatrix.reset();
            myScaleMatrix.postTranslate(-focusX, -focusY);
            myScaleMatrix.postScale(scaleFactor, scaleFactor);
            // Scales about the focus point and also pans by how far the focus moved since the last
            // callback. With focus (100, 100), last focus (90, 100) and factor 1.5, the focus
            // pixel ends up at (110, 100).
            myScaleMatrix.postTranslate(focusX + (focusX - myLastFocusX), focusY + (focusY - myLastFocusY));

            // The candidate is checked on a copy, so positionMatrix changes only if it passes.
            myTempPositionMatrix.set(positionMatrix);
            myTempPositionMatrix.postConcat(myScaleMatrix);

            if (layersCoordinator.isPositionMatrixOk(myTempPositionMatrix)) {
                positionMatrix.postConcat(myScaleMatrix);
            }
            else {
                // The coordinator's corrected scale, if any.
                final Matrix correctedScaleMatrix = layersCoordinator.getCorrectScaleMatrix(myScaleMatrix);
                if (correctedScaleMatrix != null) {
                    positionMatrix.postConcat(correctedScaleMatrix);
                }
                else {
                    // Returning false leaves the last focus as it is and lets ScaleGestureDetector
                    // keep accumulating the scale factor.
                    return result;
                }
            }

            // The last focus advances only when a scale step was applied.
            myLastFocusX = focusX;
            myLastFocusY = focusY;
            result = true;

            return result;
        }

        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
            Logger.v(LOG_TAG, "onScaleBegin: detector=%s", detector);
            // Seeding the last focus here means the first onScale adds no pan.
            myLastFocusX = detector.getFocusX();
            myLastFocusY = detector.getFocusY();

            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
            super.onScaleEnd(detector);

            Logger.v(LOG_TAG, "onScaleEnd:");
            /**
             * Mark the scaling as interrupted
             * When scaling is over then correct the event and continue to control the touch move
             */
            myIsScaleInterrupted = true;
        }
    }

    /**
     * Starts an interpolation animation
     *
     * @param bitmapRect the bitmap coordinates rectangle
     * @param startRect  the initial coordinates area
     * @param endRect    the final coordinates area
     */
    private class BitmapAnimation extends Animation
    {
        private final RectF startRect  = new RectF();
        private final RectF endRect    = new RectF();
        private final RectF bitmapRect = new RectF();
        private final RectF currentRect = new RectF();

        private BitmapAnimation(final RectF bitmapRect,
                                final RectF startRect,
                                final RectF endRect) {
            super();

            this.bitmapRect.set(bitmapRect);
            this.startRect.set(startRect);
            this.endRect.set(endRect);

            // 300 ms ease-in/ease-out.
            setDuration(300);
            setInterpolator(new AccelerateDecelerateInterpolator());
        }

        @Override
        protected void applyTransformation(final float interpolatedTime, final Transformation t) {
            ScalingUtils.interpolateRect(currentRect, interpolatedTime, startRect, endRect);
            // CENTER keeps the bitmap's aspect ratio, centering it in currentRect when the aspect
            // ratios differ.
            positionMatrix.setRectToRect(bitmapRect, currentRect, Matrix.ScaleToFit.CENTER);

            // Every frame submits and redraws, so the coordinator follows the animation.
            layersCoordinator.submitPositionMatrix(positionMatrix);
            layersCoordinator.invalidate();
        }
    }
}
