/*
 * Maps a touch event's view coordinates through a matrix and returns a new two-element array
 * holding x, then y.
 */
package yo.skyeraser.ui.helper;

import android.graphics.Matrix;
import android.view.MotionEvent;

public class MathOperations {
    /**
     * The event's x and y mapped through the matrix.
     */
    public static float[] mapPoints(Matrix matrix, MotionEvent event) {
        float[] points = {event.getX(), event.getY()};
        matrix.mapPoints(points);
        return points;
    }
}
