/*
 * Wraps an undo history for one colour kill and counts its entries. init must come first: it drops
 * any old history, starts a new one on the kill's mask and counts that mask as one entry. Each
 * saved stroke adds one entry, and each successful undo removes one.
 */
package yo.skyeraser.core.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import yo.skyeraser.core.UndoStatus;

/**
 * The short history of the magic wand's area mode: the kill's mask, then the strokes drawn on it.
 */
public class ColorKillerHolder {
    private UndoHolderImplNew myHistory;
    private int mySize;

    public void init(Bitmap bitmap) {
        // Frees the bitmaps of any earlier kill before the history is replaced.
        recycle();
        myHistory = new UndoHolderImplNew();
        myHistory.initRedBitmap(bitmap);
        mySize = 1;
    }

    public void savePath(Path path, Paint drawPaint, Paint maskPaint, int paddingY, int paddingX) {
        myHistory.savePath(path, drawPaint, maskPaint, paddingY, paddingX);
        mySize++;
    }

    /**
     * The current area mask. The holder keeps it until the next change.
     */
    public Bitmap draw() {
        return myHistory.drawRedBitmap();
    }

    public void drawPathInProgress(Bitmap buffer, Path path, Paint paint) {
        // Draws only into the given buffer, so the live stroke stays out of the history until
        // savePath.
        new Canvas(buffer).drawPath(path, paint);
    }

    /**
     * Takes back the newest stroke. NOTHING when only the kill is left.
     */
    public UndoStatus undo() {
        // Before init or after recycle there is no history, so undo reports NOTHING.
        UndoStatus status = myHistory == null ? UndoStatus.NOTHING : myHistory.undo();
        if (status == UndoStatus.OK) {
            mySize--;
        }
        return status;
    }

    public int getSize() {
        return mySize;
    }

    public void recycle() {
        if (myHistory != null) {
            myHistory.recycleBitmaps();
            myHistory = null;
        }
        mySize = 0;
    }
}
