/*
 * Records one sky-color eraser stroke as a command in the undo chain. It keeps a private copy of
 * the brush stamp and the touch point, and getResult paints that stamp straight onto the bitmap
 * returned by the previous command.
 */
package yo.skyeraser.core.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import yo.skyeraser.core.UndoStatus;

public class SkyColorEraseCommand extends Command {
    private final Point myPoint;
    private int mySmartEraserRadius;
    private Bitmap myBitmap;

    public SkyColorEraseCommand(Bitmap bitmap, Point point, Command previous) {
        super(previous);
        myPoint = point;

        // A copy is kept because SkyColorEraser clears and reuses the bitmap it passes for every
        // stroke.
        myBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    @Override
    public Bitmap getResult() {
        Bitmap result = null;

        if (getPrevious() != null) {
            result = getPrevious() != null ? getPrevious().getResult() : null;

            Canvas canvas = new Canvas();
            canvas.setBitmap(result);

            // Shifting by the radius puts the stamp's centre on the touch point: point (100, 80)
            // with radius 31 draws at (69, 49). The radius stays 0 until setSmartEraserRadius is
            // called, which would put the stamp's corner on the point instead.
            canvas.drawBitmap(myBitmap, myPoint.x - mySmartEraserRadius, myPoint.y - mySmartEraserRadius, null);
        }

        return result;
    }

    @Override
    public UndoStatus undo() {
        return UndoStatus.OK;
    }

    @Override
    public void recycle() {
        super.recycle();

        if (myBitmap != null) {
            myBitmap.recycle();
        }
    }

    public void setSmartEraserRadius(int smartEraserRadius) {
        mySmartEraserRadius = smartEraserRadius;
    }
}
