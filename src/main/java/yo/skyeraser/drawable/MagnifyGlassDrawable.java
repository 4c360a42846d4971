/*
 * Draws a round magnifying glass that shows an enlarged part of a source bitmap around a screen
 * point. Callers set the source bitmap, the canvas matrix, the visible area and the point through
 * the setters and move(). Each draw() builds a new circular bitmap in getCircleBitmap. It then
 * places that bitmap above the point, or below it when there is no room, and clamps it sideways
 * into the visible area. onDraw paints it through the inverted matrix with an optional center
 * cross, and the bitmap is recycled afterwards.
 */
package yo.skyeraser.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import rs.lib.DeviceProfile;

public class MagnifyGlassDrawable extends Drawable {
    public static final String LOG_TAG = "MagnifyGlassDrawable";
    /**
     * Side length in pixels of the square glass bitmap, one fifth of the widest display size; for
     * a 1080-pixel display this is 216.
     */
    private final int myWidth = DeviceProfile.getMaxDisplayWidth() / 5;
    private final Paint myShaderPaint = new Paint();
    private final Paint myGlassShapePaint;
    private final Paint myGlassBorderPaint;
    private final Paint myBitmapPaint;
    private final Matrix myGlassDrawMatrix;
    /**
     * Must be set before draw(), because getCircleBitmap reads its width and draws from it; it is
     * kept only by reference.
     */
    private Bitmap myShaderBitmap;
    /**
     * Touch point set by move(); it is both the center of the sampled region and the anchor for
     * placing the glass.
     */
    private float myScreenX;
    private float myScreenY;
    private boolean myCenterCrossEnabled;
    /**
     * Matrix concatenated to the canvas before the glass is drawn.
     */
    private Matrix myInvertedMatrix;
    /**
     * Rectangle in which magnifying glass will be visible.
     */
    private Rect myVisibleArea;

    public MagnifyGlassDrawable() {
        myShaderPaint.setAntiAlias(true);

        myGlassShapePaint = new Paint();
        myGlassShapePaint.setAntiAlias(true);
        myGlassShapePaint.setStrokeWidth(1f);
        myGlassShapePaint.setColor(Color.BLACK);
        myGlassShapePaint.setStyle(Paint.Style.FILL);

        myGlassBorderPaint = new Paint();
        myGlassBorderPaint.setAntiAlias(false);
        myGlassBorderPaint.setColor(Color.BLACK);
        myGlassBorderPaint.setStyle(Paint.Style.STROKE);


        myBitmapPaint = new Paint();
        myBitmapPaint.setAntiAlias(true);
        myBitmapPaint.setDither(true);
        myBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        myGlassDrawMatrix = new Matrix();
    }

    @Override
    public void draw(Canvas canvas) {
        // Bitmap is the scaled portion of screen under magnifying glass.
        Bitmap bitmap = getCircleBitmap(myShaderBitmap);

        // Half the glass size is used as the gap between the finger and the glass, both above and
        // below.
        float glassBitmapHalfWidth = bitmap.getWidth() * 0.5f;

        // Magnifying glass is shown above the finger when possible.

        // First, Y coordinate is relative to finger. Then, it can be off-screen (if user pressed near top edge).
        // To fix that, firstly we position it at top. Then if it doesn't fit on screen,
        // we position it at bottom.

        int glassX = (int) (myScreenX - bitmap.getWidth() / 2);
        // Example with myWidth 216, point (300, 200) and visible top 0: glassY = 200 - 216 - 108 =
        // -124, which is above the top; 0 + 216 < 200 fails, so the glass moves below to 200 + 108
        // = 308.
        int glassY = (int) (myScreenY - bitmap.getHeight() - glassBitmapHalfWidth);

        if (myVisibleArea != null) {
            if (glassY < myVisibleArea.top) {
                if (myVisibleArea.top + bitmap.getHeight() < myScreenY) {
                    // good, it fits in top part
                    glassY = myVisibleArea.top;
                } else {
                    // it doesn't fit above the finger, show it below
                    glassY = (int) (myScreenY + glassBitmapHalfWidth);
                }
            }
            // The left edge is checked first, so a glass wider than the area sticks to the left
            // edge; otherwise it is pulled back so that its right edge meets the area's right
            // edge.
            if (glassX < myVisibleArea.left) {
                glassX = myVisibleArea.left;
            } else if ((glassX + bitmap.getWidth() > myVisibleArea.right)) {
                glassX = myVisibleArea.right - bitmap.getWidth();
            }
        }
        onDraw(canvas, glassX, glassY, bitmap);
        // A fresh bitmap is created on every draw, so it is released right after use.
        bitmap.recycle();
    }

    private void onDraw(Canvas canvas, float x, float y, Bitmap bitmap) {
        canvas.save();
        // The glass positions are computed in screen coordinates, and this matrix maps them onto
        // the canvas the drawable is drawn on.
        canvas.concat(myInvertedMatrix);
        canvas.drawBitmap(bitmap, x, y, null);
        // /////////////////////// indicator ////////////////////////////
        if (myCenterCrossEnabled) {
            final int cx = (int) (bitmap.getWidth() / 2 + x);
            final int cy = (int) (bitmap.getHeight() / 2 + y);
            // Half-length of each arm of the cross; with myWidth 216 it is 21 pixels.
            final int r = myWidth / 10;
            canvas.drawLine(cx, cy - r, cx, cy + r, myGlassBorderPaint);
            canvas.drawLine(cx - r, cy, cx + r, cy, myGlassBorderPaint);
        }
        canvas.restore();
    }

    private Bitmap getCircleBitmap(Bitmap shaderBitmap) {
        Bitmap bitmap = Bitmap.createBitmap(myWidth, myWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        // The opaque black disc acts as a mask: the SRC_IN paint then keeps source pixels only
        // where the disc was drawn, so the corners stay transparent.
        canvas.drawCircle(myWidth / 2, myWidth / 2, myWidth / 2, myGlassShapePaint);

        // Zoom factor equals the source width divided by the glass size; a 1080-wide source with a
        // 216 glass gives 5, so about 43 source pixels fill the 216-pixel glass.
        float scale = (shaderBitmap.getWidth() / (float) myWidth);
        Matrix m = new Matrix();
        m.setScale(scale, scale, myWidth / 2, myWidth / 2);

        canvas.save();
        canvas.concat(m);
        // Shifts the source so that the touch point lands on the glass center; scaling about that
        // center then enlarges around the touch point.
        float dx = -(myScreenX - myWidth / 2);
        float dy = -(myScreenY - myWidth / 2);
        canvas.drawBitmap(shaderBitmap, dx, dy, myBitmapPaint);
        canvas.restore();
        // Drawn after restore so the border stroke keeps its set width instead of being scaled by
        // the zoom matrix.
        canvas.drawCircle(myWidth / 2, myWidth / 2, myWidth / 2, myGlassBorderPaint);
        return bitmap;
    }

    @Override
    public void setAlpha(int i) {
        // no op
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // no op
    }

    @Override
    public int getOpacity() {
        return android.graphics.PixelFormat.OPAQUE;
    }

    public void setShaderBitmap(Bitmap bitmap) {
        myShaderBitmap = bitmap;
    }

    public void move(float x, float y) {
        myScreenX = x;
        myScreenY = y;
    }

    public void setGlassBorderWidth(int strokeWidth) {
        myGlassBorderPaint.setStrokeWidth(strokeWidth);
    }

    public void setInvertedMatrix(Matrix invertedMatrix) {
        myInvertedMatrix = invertedMatrix;
    }

    public void setVisibleArea(Rect r) {
        myVisibleArea = r;
    }

    public void setCenterCrossEnabled(boolean centerCrossEnabled) {
        myCenterCrossEnabled = centerCrossEnabled;
    }
}
