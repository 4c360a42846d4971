/*
 * Displays a photo scaled to fit and centered in the view, shades the photo below a horizon row,
 * and lets the user drag that row up and down. setPhotoData must be called before the view draws
 * or gets touches, and it seeds the row at half the photo height when the level is 0. Each onDraw
 * rebuilds the photo-to-view matrix and its inverse. onTouchEvent uses the inverse from the last
 * draw to turn a finger position into a photo row, stores that row in the shared PhotoData and
 * redraws.
 */
package yo.skyeraser.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import yo.skyeraser.R;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.cv.ImageProcessing;
import yo.skyeraser.ui.helper.MathOperations;

public class HorizonView extends View {

    private PhotoData myPhotoData;

    private Paint myFillAreaPaint;

    private Drawable myThumbDrawable;

    /**
     * These scratch rects, the point buffer and the matrices are reused so that drawing allocates
     * nothing per frame; onTouchEvent also reads myInvertedMatrix.
     */
    private Rect myContainerRect = new Rect();

    private RectF myContainerRectF = new RectF();

    private Rect myOutRect = new Rect();

    private RectF myOutRectF = new RectF();

    private float[] myTempPoints = new float[2];

    private Matrix myScaleMatrix = new Matrix();

    private Matrix myInvertedMatrix = new Matrix();

    public HorizonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPhotoData(PhotoData photoData) {
        myPhotoData = photoData;

        // Here a level of 0 counts as unset, so a 600-pixel-tall photo starts with its horizon at
        // row 300.
        if (myPhotoData.landscapeInfo.getHorizonLevel() == 0) {
            myPhotoData.landscapeInfo.setHorizonLevel(myPhotoData.photo.getHeight() / 2);
        }

        myFillAreaPaint = new Paint();
        myFillAreaPaint.setStyle(Paint.Style.FILL);
        myFillAreaPaint.setColor(getContext().getResources().getColor(R.color.sky_eraser_horizon_fill));

        myThumbDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.horizon_bubble,
                getContext().getTheme());
        if (myThumbDrawable != null) {
            // Registering this view as the callback lets the drawable ask the view to redraw.
            myThumbDrawable.setCallback(this);
        }
        requestLayout();
        invalidate();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (myPhotoData != null) {
            final Bitmap originPhoto = myPhotoData.photo;
            final int photoWidth = originPhoto.getWidth();
            final int photoHeight = originPhoto.getHeight();
            final int horizonLevel;
            if (myPhotoData.landscapeInfo.isHorizonLevelSet()) {
                horizonLevel = myPhotoData.landscapeInfo.getHorizonLevel();
            } else {
                horizonLevel = photoHeight / 2;
            }

            myContainerRect.set(0, 0, getWidth(), getHeight());
            final float scale = ImageProcessing.getScaleFactor(originPhoto, getWidth(), getHeight());
            // Centers a rect of the scaled photo size inside the view; for example, a 1000x800
            // photo in a 500x500 view with a factor of 0.5 gives a 500x400 rect whose top is at
            // 50.
            GravityCompat.apply(Gravity.CENTER,
                    Math.round(photoWidth * scale), Math.round(photoHeight * scale),
                    myContainerRect, myOutRect,
                    Gravity.RELATIVE_LAYOUT_DIRECTION);

            myContainerRectF.set(0, 0, photoWidth, photoHeight);
            myOutRectF.set(myOutRect);
            // Maps photo pixels onto that rect; the inverse is kept so that touches can be mapped
            // back to photo pixels.
            myScaleMatrix.setRectToRect(myContainerRectF, myOutRectF, Matrix.ScaleToFit.CENTER);
            myScaleMatrix.invert(myInvertedMatrix);

            canvas.save();
            canvas.concat(myScaleMatrix);
            canvas.drawBitmap(originPhoto, 0, 0, null);
            // This is drawn under the scale matrix, so in photo pixels the fill covers the rows
            // from the horizon to the bottom edge.
            canvas.drawRect(0, horizonLevel, photoWidth, photoHeight, myFillAreaPaint);
            canvas.restore();

            myTempPoints[0] = 0;
            myTempPoints[1] = horizonLevel;
            // Converts the horizon row to a view y; in the example above, row 400 lands at 50 +
            // 400 * 0.5 = 250, and the bubble is centered horizontally on that y.
            myScaleMatrix.mapPoints(myTempPoints);
            final int touchPoint = (int) myTempPoints[1];

            final int bubbleHeight = myThumbDrawable.getIntrinsicHeight();
            final int bubbleWidth = myThumbDrawable.getIntrinsicWidth();
            myThumbDrawable.setBounds((getWidth() - bubbleWidth) / 2, touchPoint - bubbleHeight / 2,
                    (getWidth() + bubbleWidth) / 2, touchPoint + bubbleHeight / 2);
            myThumbDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // Only moves change the level, but down and up are still claimed so that the view keeps
        // getting the rest of the gesture.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            final float[] points = MathOperations.mapPoints(myInvertedMatrix, event);
            int newLevel = (int) points[1];

            int maxLevel = myPhotoData.photo.getHeight();
            // Clamps the level to 0..photo height, so a finger above the photo gives 0 and a
            // finger below it gives the height.
            newLevel = (newLevel < 0) ? 0 : (newLevel > maxLevel ? maxLevel : newLevel);
            myPhotoData.landscapeInfo.setHorizonLevel(newLevel);
            invalidate();
            handled = true;
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_DOWN) {
            handled = true;
        }
        return handled;
    }

}
