/*
 * Turns a single-pointer drag into translations appended to a shared position matrix, after the
 * layers coordinator either adjusts or rejects (null) each step. It follows one primary pointer.
 * When that finger lifts while others stay down, another pointer takes over and its position
 * becomes the new reference, so the content does not jump. pause stops move handling but keeps the
 * pointer state. resume starts it again, first handling a pointer-up event passed to it.
 */
package yo.skyeraser.utils;

import android.graphics.Matrix;
import android.graphics.Point;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import yo.skyeraser.core.editor.LayersCoordinator;

public class TouchMoveHelper {

    public static final String LOG_TAG = "TouchMoveHelper";
    /**
     * The caller owns this matrix; every accepted move is post-concatenated onto it.
     */
    private final Matrix positionMatrix;

    private float lastX;
    private float lastY;
    private float newLastX;
    private float newLastY;
    /**
     * Non-null only from a primary-pointer switch until the next applied move; while set, deltas
     * are measured from newLastX/newLastY.
     */
    private Point previousPrimaryPoint;
    private final LayersCoordinator layersCoordinator;
    private Matrix tempPositionMatrix = new Matrix();
    private float[] matrixBuffer = new float[9];
    private boolean inProgress = false;
    /**
     * -1 means there is no gesture; it is set on down and cleared by reset.
     */
    private int primaryPointerId = -1;


    public TouchMoveHelper(Matrix positionMatrix, LayersCoordinator layersCoordinator) {
        this.positionMatrix = positionMatrix;
        this.layersCoordinator = layersCoordinator;
    }

    public boolean onTouchEvent(MotionEvent event) {
        final int action = MotionEventCompat.getActionMasked(event);
        boolean result = false;
        int pointerIndex;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The first finger down becomes the primary pointer, and its position becomes the
                // reference for deltas.
                primaryPointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                inProgress = true;
                result = true;
                break;
            case MotionEvent.ACTION_MOVE: {
                // While paused or after a reset, moves are ignored and reported as unhandled.
                if (!inProgress) {
                    result = false;
                    break;
                }

                pointerIndex = event.findPointerIndex(primaryPointerId);
                float deltaX = event.getX(pointerIndex) - lastX;
                float deltaY = event.getY(pointerIndex) - lastY;
                if (previousPrimaryPoint != null) {
                    deltaX = event.getX(pointerIndex) - newLastX;
                    deltaY = event.getY(pointerIndex) - newLastY;
                }

                tempPositionMatrix.reset();
                tempPositionMatrix.postTranslate(deltaX, deltaY);

                Matrix correctMoveMatrix = layersCoordinator.getCorrectMoveMatrix(tempPositionMatrix);
                // On null the step is dropped and the reference jumps to the finger, so the
                // rejected motion is never replayed.
                if (correctMoveMatrix != null) {
                    positionMatrix.postConcat(correctMoveMatrix);
                    tempPositionMatrix = correctMoveMatrix;
                } else {
                    lastX = event.getX(pointerIndex);
                    lastY = event.getY(pointerIndex);
                    previousPrimaryPoint = null;
                    break;
                }

                // The reference advances by the translation actually applied, not by the finger's
                // motion; if a 10-pixel step is cut to 4, the other 6 stay in the next delta.
                tempPositionMatrix.getValues(matrixBuffer);

                if (previousPrimaryPoint != null) {
                    // After a pointer switch, the new primary's recorded position replaces the old
                    // reference.
                    lastX = newLastX + matrixBuffer[Matrix.MTRANS_X];
                    lastY = newLastY + matrixBuffer[Matrix.MTRANS_Y];
                    previousPrimaryPoint = null;
                } else {
                    lastX += matrixBuffer[Matrix.MTRANS_X];
                    lastY += matrixBuffer[Matrix.MTRANS_Y];
                }
                result = true;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                reset();
                result = true;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                handlePointerUp(event);
            }
            default: {
                result = false;
            }
        }
        return result;
    }

    private void handlePointerUp(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        final int pointerId = event.getPointerId(pointerIndex);

        // The lifted pointer is still present in this event, so its position and a second pointer
        // to hand over to can both be read.
        if (pointerId == primaryPointerId) {
            previousPrimaryPoint = new Point();
            previousPrimaryPoint.set((int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
            // When the lifted primary was at index 0, the pointer at index 1 takes over, else the
            // one at index 0.
            primaryPointerId = event.getPointerId(pointerIndex == 0 ? 1 : 0);

            pointerIndex = event.findPointerIndex(primaryPointerId);

            newLastX = event.getX(pointerIndex);
            newLastY = event.getY(pointerIndex);
        } else {
            // Lifting a finger that is not the primary keeps the primary, but resets the reference
            // to the primary's current position.
            pointerIndex = event.findPointerIndex(primaryPointerId);
            lastX = event.getX(pointerIndex);
            lastY = event.getY(pointerIndex);
        }
    }

    /**
     * Restarts tracking after pause; a pointer-up event passed here still updates the primary
     * pointer before moves resume.
     */
    public void resume(MotionEvent event) {
        Logger.v(LOG_TAG, "resume: event=%s", event);
        final int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_POINTER_UP) {
            handlePointerUp(event);
        }
        inProgress = true;
    }

    public void pause() {
        Logger.v(LOG_TAG, "pause");
        inProgress = false;
    }

    /**
     * Clears the gesture, so moves are ignored until a new down arrives.
     */
    public void reset() {
        inProgress = false;
        lastX = 0;
        lastY = 0;
        primaryPointerId = -1;
        previousPrimaryPoint = null;
    }

    public boolean isInProgress() {
        return inProgress;
    }

}
