/*
 * Records a swipe as a sequence of points and serves two uses. draw strokes the points as a yellow
 * polyline, and getPathPoints resamples them into evenly spaced pixels. addPoint filters touches
 * as they arrive, and both outputs subtract the offsets set by setOffsets. reset clears the points
 * for the next swipe.
 */
package yo.skyeraser.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The magic wand's swipe marker. Points are recorded in padded view space and drawn, shifted by
 * the offsets, in photo coordinates.
 */
public class ColorMarkerPathDrawable extends Drawable {
    private final Deque<Point> myPathHistory = new ArrayDeque<>();
    private final Paint myPaint = new Paint();
    /**
     * Sample spacing in pixels for getPathPoints; it is kept at least 1, so the resampling loop
     * always advances.
     */
    private int myStep = 1;
    /**
     * Zero by default, so no point is dropped for being close.
     */
    private int myMinimumPointDistance;
    private int myOffsetX;
    private int myOffsetY;
    /**
     * Null means no filtering.
     */
    private Rect myPointFilterRect;

    public ColorMarkerPathDrawable() {
        myPaint.setColor(Color.YELLOW);
        myPaint.setStyle(Paint.Style.STROKE);
        myPaint.setStrokeWidth(3);
        myPaint.setAntiAlias(true);
    }

    public void setPathCalculationStep(int step) {
        myStep = Math.max(1, step);
    }

    public void setMinimumPointDistance(int distance) {
        myMinimumPointDistance = distance;
    }

    public void setOffsets(int x, int y) {
        myOffsetX = x;
        myOffsetY = y;
    }

    public void setPointFilterRect(Rect rect) {
        myPointFilterRect = rect;
    }

    /**
     * Points outside the filter rect, or nearer than the minimum distance to the last one, are
     * dropped.
     */
    public void addPoint(float x, float y) {
        // Coordinates are truncated to whole pixels before any check.
        Point point = new Point((int) x, (int) y);
        if (myPointFilterRect != null && !myPointFilterRect.contains(point.x, point.y)) {
            return;
        }
        Point last = myPathHistory.peekLast();
        if (last != null && Math.hypot(point.x - last.x, point.y - last.y) < myMinimumPointDistance) {
            return;
        }
        myPathHistory.addLast(point);
    }

    public Deque<Point> getPathHistory() {
        // The live deque, not a copy, so changes made through it affect both drawing and
        // resampling.
        return myPathHistory;
    }

    /**
     * The points every step along the recorded path that lie in rect, shifted by the offsets into
     * photo pixels.
     */
    public List<Point> getPathPoints(Rect rect) {
        List<Point> result = new ArrayList<>();
        Point previous = null;
        for (Point point : myPathHistory) {
            // The first recorded point is added once; later segments start one step past their
            // start, so the ends they share aren't repeated.
            if (previous == null) {
                addPathPoint(result, rect, point.x, point.y);
            } else {
                double length = Math.hypot(point.x - previous.x, point.y - previous.y);
                // The last sample is clamped to the segment end: with step 4 from (0,0) to (10,0),
                // d runs 4, 8, 12 and gives x = 4, 8, 10. A zero-length segment gives no samples,
                // so nothing is ever divided by a zero length.
                for (double d = myStep; d < length + myStep; d += myStep) {
                    double k = Math.min(d, length) / length;
                    addPathPoint(result, rect, (int) Math.round(previous.x + (point.x - previous.x) * k),
                            (int) Math.round(previous.y + (point.y - previous.y) * k));
                }
            }
            previous = point;
        }
        return result;
    }

    private void addPathPoint(List<Point> result, Rect rect, int x, int y) {
        // The rect is tested in view space, before the offsets are subtracted.
        if (rect.contains(x, y)) {
            result.add(new Point(x - myOffsetX, y - myOffsetY));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // A new path is built from the whole history on every draw; with no points the path is
        // empty and nothing shows.
        Path path = new Path();
        boolean first = true;
        for (Point point : myPathHistory) {
            if (first) {
                path.moveTo(point.x - myOffsetX, point.y - myOffsetY);
                first = false;
            } else {
                path.lineTo(point.x - myOffsetX, point.y - myOffsetY);
            }
        }
        canvas.drawPath(path, myPaint);
    }

    public void reset() {
        myPathHistory.clear();
    }

    @Override
    public void setAlpha(int alpha) {
        myPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        myPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, since only the stroke is painted.
        return PixelFormat.TRANSLUCENT;
    }
}
