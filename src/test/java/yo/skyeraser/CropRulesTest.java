/*
 * Checks the crop rules of LayersCoordinator, the fitting helpers in ScalingUtils, and how
 * TouchMoveHelper turns pointer moves into position changes. Every case uses a 100 x 100 bitmap in
 * a 200 x 300 view, where the frame runs from 5 to 195 across and its bottom is 300, so scale 3
 * maps the bitmap to a 300-pixel square. The photo must cover the frame's sides and bottom, and
 * its top edge may come no lower than 290. A move or scale that breaks this is trimmed to the
 * limit, or rejected with null.
 */
package yo.skyeraser;

import static org.junit.Assert.*;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.skyeraser.core.editor.LayersCoordinator;
import yo.skyeraser.utils.ScalingUtils;
import yo.skyeraser.utils.TouchMoveHelper;

@RunWith(RobolectricTestRunner.class)
public class CropRulesTest {
    /** Frame (5, 5, 195, 300) over a 100 x 100 bitmap, at density 1. */
    static LayersCoordinator coordinator(Matrix position) {
        LayersCoordinator coordinator = new LayersCoordinator(new View(RuntimeEnvironment.getApplication()));
        coordinator.setViewSize(200, 300);
        coordinator.setBitmapSize(100, 100);
        coordinator.submitPositionMatrix(position);
        return coordinator;
    }

    /**
     * Scales about the origin and then translates, so the bitmap maps to (dx, dy, dx + 100 *
     * scale, dy + 100 * scale).
     */
    static Matrix matrix(float scale, float dx, float dy) {
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);
        return matrix;
    }

    /**
     * postConcat applies the step after the position, giving the bitmap's final rectangle.
     */
    static RectF mapped(Matrix position, Matrix step) {
        Matrix matrix = new Matrix(position);
        matrix.postConcat(step);
        RectF rect = new RectF(0, 0, 100, 100);
        matrix.mapRect(rect);
        return rect;
    }

    @Test
    public void positionChecksNeedBottomSidesAndTenPixelsAboveTheFrameBottom() {
        LayersCoordinator coordinator = coordinator(new Matrix());
        // Scale 3 alone gives (0, 0, 300, 300), which covers 5 to 195 and reaches the bottom at
        // 300. Moving up 1 leaves the bottom at 299, moving right 6 leaves left at 6, which is
        // past 5, and moving left 106 leaves right at 194, short of 195.
        assertTrue(coordinator.isPositionMatrixOk(matrix(3, 0, 0)));
        assertFalse(coordinator.isPositionMatrixOk(matrix(3, 0, -1)));
        assertFalse(coordinator.isPositionMatrixOk(matrix(3, 6, 0)));
        assertFalse(coordinator.isPositionMatrixOk(matrix(3, -106, 0)));
        // A top of 290 is allowed but 291 is not, so the top must stay at least ten pixels above
        // the frame bottom.
        assertTrue(coordinator.isPositionMatrixOk(matrix(3, 0, 290)));
        assertFalse(coordinator.isPositionMatrixOk(matrix(3, 0, 291)));
    }

    @Test
    public void moveCorrectionsCloseGapsOrVeto() {
        Matrix position = matrix(3, 0, 20);
        LayersCoordinator coordinator = coordinator(position);
        // From (0, 20, 300, 320), moving up 30 would leave the bottom at 290, so the step is cut
        // to 20 and the bottom lands on 300.
        Matrix step = coordinator.getCorrectMoveMatrix(matrix(1, 0, -30));
        assertEquals(300, mapped(position, step).bottom, 0.01);
        // Moving right 10 would open a gap on the left, so the step is cut to 5.
        step = coordinator.getCorrectMoveMatrix(matrix(1, 10, 0));
        assertEquals(5, mapped(position, step).left, 0.01);
        // Moving left 50 keeps right at 250, still past 195, so the move passes.
        assertNotNull(coordinator.getCorrectMoveMatrix(matrix(1, -50, 0)));

        coordinator = coordinator(matrix(3, 0, 0));
        // When the photo already sits on the bottom edge, any upward move returns null rather than
        // a zero step.
        assertNull(coordinator.getCorrectMoveMatrix(matrix(1, 0, -10)));
        // A move that would put the top at 295 is cut back to 290.
        step = coordinator.getCorrectMoveMatrix(matrix(1, 0, 295));
        assertEquals(290, mapped(matrix(3, 0, 0), step).top, 0.01);
        coordinator = coordinator(matrix(3, -100, 200));
        // From a top of 200, a move of 100 is cut to 90.
        step = coordinator.getCorrectMoveMatrix(matrix(1, 0, 100));
        assertEquals(290, mapped(matrix(3, -100, 200), step).top, 0.01);
        coordinator = coordinator(matrix(3, -105, 0));
        // With the right edge already at 195, moving left returns null.
        assertNull(coordinator.getCorrectMoveMatrix(matrix(1, -10, 0)));
    }

    @Test
    public void scaleCorrectionsFitTheFrameOrGiveUp() {
        Matrix position = matrix(3, 0, 0);
        LayersCoordinator coordinator = coordinator(position);
        Matrix probe = new Matrix();
        probe.setScale(0.4f, 0.4f, 100, 150);
        // Shrinking by 0.4 about (100, 150) would give (60, 90, 180, 210), narrower than the
        // frame. The corrected step widens it to exactly 5 to 195 and drops it onto the bottom.
        RectF rect = mapped(position, coordinator.getCorrectScaleMatrix(probe));
        assertEquals(5, rect.left, 0.01);
        assertEquals(195, rect.right, 0.01);
        assertEquals(300, rect.bottom, 0.01);

        probe.setScale(0.9f, 0.9f, 150, 150);
        // Scaling by 0.9 about (150, 150) gives (15, 15, 285, 285), which is still wide enough, so
        // only a shift follows, bringing left to 5 and the bottom to 300.
        rect = mapped(position, coordinator.getCorrectScaleMatrix(probe));
        assertEquals(300, rect.bottom, 0.01);
        assertEquals(5, rect.left, 0.01);

        coordinator = coordinator(matrix(1.9f, 5, 110));
        probe.setScale(0.9f, 0.9f, 100, 200);
        // At (5, 110, 195, 300) the photo already matches the frame width and bottom, so shrinking
        // further returns null.
        assertNull(coordinator.getCorrectScaleMatrix(probe));
        coordinator = coordinator(matrix(3, 0, 0));
        probe.setScale(1, 1);
        probe.postTranslate(0, 295);
        // A scale matrix that only moves the top to 295 is rejected outright, whereas the move
        // check trims the same shift.
        assertNull(coordinator.getCorrectScaleMatrix(probe));
    }

    @Test
    public void scalingUtilsFitCropAndInterpolate() {
        RectF crop = new RectF(50, 30, 150, 80);
        // A 100 x 50 crop inside 200 x 100 bounds grows to fill them. A 400 x 200 crop keeps its
        // size and shifts by (-20, -10) to close the gaps at left and top.
        ScalingUtils.changeToFit(crop, new RectF(0, 0, 200, 100));
        assertEquals(new RectF(0, 0, 200, 100), crop);
        crop = new RectF(20, 10, 420, 210);
        ScalingUtils.changeToFit(crop, new RectF(0, 0, 200, 100));
        assertEquals(new RectF(0, 0, 400, 200), crop);
        crop = new RectF(-300, -300, 100, 50);
        ScalingUtils.changeToFit(crop, new RectF(0, 0, 200, 100));
        // (-300, -300, 100, 50) shifts 100 right and 50 down, so its right and bottom edges meet
        // the bounds.
        assertEquals(new RectF(-200, -250, 200, 100), crop);

        Matrix matrix = new Matrix();
        // Center-cropping 400 x 200 into 100 x 100 uses scale max(100/400, 100/200) = 0.5, giving
        // 200 x 100, centered by (100 - 200) / 2 = -50.
        ScalingUtils.centerCrop(400, 200, 100, 100, matrix);
        float[] values = new float[9];
        matrix.getValues(values);
        assertEquals(0.5f, values[Matrix.MSCALE_X], 0);
        assertEquals(-50, values[Matrix.MTRANS_X], 0);
        assertEquals(0, values[Matrix.MTRANS_Y], 0);
        matrix.reset();
        // 100 x 300 gets scale 1 and is shifted (100 - 300) / 2 = -100 vertically.
        ScalingUtils.centerCrop(100, 300, 100, 100, matrix);
        matrix.getValues(values);
        assertEquals(1, values[Matrix.MSCALE_X], 0);
        assertEquals(-100, values[Matrix.MTRANS_Y], 0);

        RectF source = new RectF(0, 0, 10, 10);
        RectF target = new RectF(10, 20, 30, 40);
        // The output may be the source itself. Halfway from (0, 0, 10, 10) to (10, 20, 30, 40) is
        // (5, 10, 20, 25), and fraction 1 yields the target.
        ScalingUtils.interpolateRect(source, 0.5f, source, target);
        assertEquals(new RectF(5, 10, 20, 25), source);
        ScalingUtils.interpolateRect(source, 1, source, target);
        assertEquals(target, source);
    }

    @Test
    public void touchMoveHelperHandsOffToTheOtherPointerAndCarriesVetoedMoves() {
        Matrix position = matrix(3, -100, 0);
        LayersCoordinator coordinator = coordinator(position);
        TouchMoveHelper helper = new TouchMoveHelper(position, coordinator);
        int[] both = {0, 1};
        // Position (-100, 0, 200, 300) leaves room to move right by up to 105, while its top is at
        // 0 and its bottom at 300.
        assertTrue(helper.onTouchEvent(Host.event(MotionEvent.ACTION_DOWN, new int[]{0}, 10, 100)));
        // A second finger going down returns false. Moving both fingers 10 right then shifts the
        // photo by 10, to a left of -90.
        assertFalse(helper.onTouchEvent(Host.event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), both, 10, 100, 150, 100)));
        assertTrue(helper.onTouchEvent(Host.event(MotionEvent.ACTION_MOVE, both, 20, 100, 160, 100)));
        coordinator.submitPositionMatrix(position);
        assertEquals(-90, mapped(position, new Matrix()).left, 0.01);
        // Finger 0 lifts, and finger 1 carries on from 160 to 170 without a jump, so left becomes
        // -80.
        assertFalse(helper.onTouchEvent(Host.event(MotionEvent.ACTION_POINTER_UP, both, 20, 100, 160, 100)));
        assertTrue(helper.onTouchEvent(Host.event(MotionEvent.ACTION_MOVE, new int[]{1}, 170, 100)));
        coordinator.submitPositionMatrix(position);
        assertEquals(-80, mapped(position, new Matrix()).left, 0.01);

        // Moving up 20 would lift the bottom to 280, so the move is vetoed and returns false, yet
        // the finger's reference point still moves to 80.
        assertFalse(helper.onTouchEvent(Host.event(MotionEvent.ACTION_MOVE, new int[]{1}, 170, 80)));
        coordinator.submitPositionMatrix(position);
        assertEquals(0, mapped(position, new Matrix()).top, 0.01);
        // The next 10-pixel step down therefore counts from 80, and the top lands at 10.
        assertTrue(helper.onTouchEvent(Host.event(MotionEvent.ACTION_MOVE, new int[]{1}, 170, 90)));
        coordinator.submitPositionMatrix(position);
        assertEquals(10, mapped(position, new Matrix()).top, 0.01);

        // After pause, moves return false, while the up event still returns true and ends the
        // gesture.
        helper.pause();
        assertFalse(helper.onTouchEvent(Host.event(MotionEvent.ACTION_MOVE, new int[]{1}, 200, 90)));
        assertTrue(helper.onTouchEvent(Host.event(MotionEvent.ACTION_UP, new int[]{1}, 200, 90)));
        assertFalse(helper.isInProgress());
    }
}
