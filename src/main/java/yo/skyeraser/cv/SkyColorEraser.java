/*
 * Implements a round smart-eraser brush. The constructor renders a filled circle into an int array
 * that serves as the brush template. On each touch, eraseColor compares every pixel under the
 * template with the touched pixel, paints the close ones red into a reusable buffer bitmap, and
 * wraps that buffer in a SkyColorEraseCommand saved to the UndoHolder. setUndoHolder must be
 * called before eraseColor.
 */
package yo.skyeraser.cv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.TypedValue;

import yo.skyeraser.core.model.SkyColorEraseCommand;
import yo.skyeraser.core.model.UndoHolder;
import yo.skyeraser.utils.Logger;

public class SkyColorEraser {
    public static final String LOG_TAG = "SkyColorEraser";
    public static final int ERASER_BRUSH_COLOR = Color.RED;
    @SuppressWarnings("FieldCanBeLocal")
    private Paint mySmartEraserBufferPaint;
    private Canvas mySmartEraserBufferCanvas;
    private int[] mySmartEraserBuffer;
    private Bitmap mySmartEraserBufferBitmap;
    /**
     * 2.5 mm in pixels, truncated: at an xdpi of 320 it is 2.5 / 25.4 * 320 ≈ 31.5, so 31.
     */
    private int mySmartEraserRadius;
    private Bitmap myCache;
    private UndoHolder myUndoHolder;
    private SkyColorEraseCommand myLastCommand;

    public SkyColorEraser(Context context) {
        mySmartEraserBufferPaint = new Paint();
        mySmartEraserBufferPaint.setStyle(Paint.Style.FILL);
        mySmartEraserBufferPaint.setAntiAlias(false);
        mySmartEraserBufferPaint.setColor(ERASER_BRUSH_COLOR);
        // SRC mode replaces buffer pixels with opaque red instead of blending them.
        mySmartEraserBufferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        mySmartEraserRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 2.5f, context.getResources().getDisplayMetrics());

        mySmartEraserBufferBitmap = Bitmap.createBitmap(mySmartEraserRadius * 2, mySmartEraserRadius * 2, Bitmap.Config.ARGB_8888);
        mySmartEraserBufferCanvas = new Canvas(mySmartEraserBufferBitmap);

        mySmartEraserBuffer = new int[mySmartEraserRadius * 2 * mySmartEraserRadius * 2];

        // Pre-render the circular brush shape into the pixel buffer
        mySmartEraserBufferCanvas.drawColor(Color.TRANSPARENT);
        // Half the 2r-wide buffer is r, so the circle fills the buffer edge to edge.
        int smartEraserRadius = mySmartEraserBufferCanvas.getWidth() / 2;
        mySmartEraserBufferCanvas.drawCircle(smartEraserRadius, smartEraserRadius, mySmartEraserRadius, mySmartEraserBufferPaint);
        // Entries left transparent lie outside the circle; eraseColor skips them.
        mySmartEraserBufferBitmap.getPixels(mySmartEraserBuffer, 0, mySmartEraserBufferBitmap.getWidth(), 0, 0, mySmartEraserBufferBitmap.getWidth(), mySmartEraserBufferBitmap.getHeight());

        // Cleared so that only matched pixels show in the buffer each command copies.
        mySmartEraserBufferBitmap.eraseColor(Color.TRANSPARENT);
    }

    /**
     * Delegates to the latest stroke's command only; the UndoHolder history is not stepped back
     * here.
     */
    public void undo() {
        if (myLastCommand != null) {
            myLastCommand.undo();
        }
    }

    public void recycle() {
        if (mySmartEraserBufferBitmap != null) {
            mySmartEraserBufferBitmap.recycle();
        }

        if (myLastCommand != null) {
            myLastCommand.recycle();
        }

        invalidateCache();
    }

    /**
     * Builds two rectangles: the brush square clamped to the bitmap, which is read into pixels,
     * and the unclamped brush square in bitmap coordinates. Buffer coordinates are mapped into the
     * clamped read through the start offsets.
     */
    public void eraseColor(Bitmap bitmap, int bmpXStart, int bmpYStart) {
        Logger.v(LOG_TAG, "eraseColor: bmpXStart=%d, bmpYStart=%d", bmpXStart, bmpYStart);

        // Clamping example for a 200x100 bitmap, point (5, 50) and r = 31: xStart 0, yStart 19,
        // xEnd 36, yEnd 81.
        int xStart = bmpXStart - mySmartEraserRadius > 0 ? bmpXStart - mySmartEraserRadius : 0;
        int yStart = bmpYStart - mySmartEraserRadius > 0 ? bmpYStart - mySmartEraserRadius : 0;

        int xEnd = bmpXStart + mySmartEraserRadius < bitmap.getWidth() ? bmpXStart + mySmartEraserRadius : bitmap.getWidth();
        int yEnd = bmpYStart + mySmartEraserRadius < bitmap.getHeight() ? bmpYStart + mySmartEraserRadius : bitmap.getHeight();

        Rect imageSelection = new Rect(xStart, yStart, xEnd, yEnd);

        Rect bufferSelection = new Rect(bmpXStart - mySmartEraserRadius, bmpYStart - mySmartEraserRadius, bmpXStart + mySmartEraserRadius, bmpYStart + mySmartEraserRadius);

        Rect bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // A touch outside the bitmap returns before any pixels are read or any command is saved.
        if (!bitmapRect.contains(bmpXStart, bmpYStart)) {
            Logger.v(LOG_TAG, "eraseColor: skipping point.");

            return;
        }

        int compareColor = bitmap.getPixel(bmpXStart, bmpYStart);

        // Clears the previous stroke's marks, since the same buffer is reused for every call.
        mySmartEraserBufferBitmap.eraseColor(Color.TRANSPARENT);

        int[] rgba = new int[4];
        int[] rgbaCompare = new int[4];

        int len = imageSelection.width() * imageSelection.height();
        int[] pixels = new int[len];
        bitmap.getPixels(pixels, 0, imageSelection.width(), xStart, yStart, imageSelection.width(), imageSelection.height());

        // This is how far the clamped read starts inside the brush square. In the example above
        // the left is -26, so startXDiff is 26, and buffer x 26 maps to pixels column 0.
        int startXDiff = bufferSelection.left < imageSelection.left ? imageSelection.left - bufferSelection.left : 0;
        int startYDiff = bufferSelection.top < imageSelection.top ? imageSelection.top - bufferSelection.top : 0;

        // Mark brush pixels whose color is close to the touched pixel
        for (int y = 0; y < mySmartEraserBufferCanvas.getHeight(); y++) {
            for (int x = 0; x < mySmartEraserBufferCanvas.getWidth(); x++) {
                int index = mySmartEraserBufferCanvas.getWidth() * y + x;
                if (mySmartEraserBuffer[index] == Color.TRANSPARENT) {
                    continue;
                }

                int xx = bufferSelection.left + x;
                int yy = bufferSelection.top + y;
                if (xx < 0 || xx > bitmap.getWidth() || yy < 0 || yy > bitmap.getHeight()) {
                    continue;
                }

                // Rect.contains excludes the right and bottom edges, which the previous check lets
                // through, so the pixels index stays inside the clamped read.
                if (!bitmapRect.contains(xx, yy)) {
                    continue;
                }

                ColorKillerUtils.argbToChannels(pixels[x - startXDiff + (y - startYDiff) * imageSelection.width()], rgba);
                ColorKillerUtils.argbToChannels(compareColor, rgbaCompare);
                // A match means every channel is within 15 of the touched colour; each matching
                // pixel is marked red at its brush position.
                if (ColorKillerUtils.pixelsCompare(rgba, rgbaCompare) > 0) {
                    mySmartEraserBufferCanvas.drawPoint(x, y, mySmartEraserBufferPaint);
                }
            }
        }

        Point point = new Point();
        point.set(bmpXStart, bmpYStart);
        // The command copies the buffer and has a null previous; saveCommand links it to the
        // history head.
        myLastCommand = new SkyColorEraseCommand(mySmartEraserBufferBitmap, point, null);
        // Without this, the command would draw its stamp with the corner at the touch point
        // instead of centred on it.
        myLastCommand.setSmartEraserRadius(mySmartEraserRadius);
        // Throws NullPointerException if setUndoHolder was never called.
        myUndoHolder.saveCommand(myLastCommand);

        invalidateCache();

        Logger.v(LOG_TAG, "eraseColor: finished");
    }

    /**
     * Recycles the cached bitmap if one exists and always drops the reference.
     */
    private void invalidateCache() {
        if (myCache != null) {
            myCache.recycle();
        }
        myCache = null;
    }

    public void setUndoHolder(UndoHolder undoHolder) {
        myUndoHolder = undoHolder;
    }
}
