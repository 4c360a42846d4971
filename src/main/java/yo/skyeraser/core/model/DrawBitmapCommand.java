/*
 * Ends the chain: its result is a fresh mutable copy of its own mask, whatever comes before it,
 * and its undo reports NOTHING, so it stays.
 */
package yo.skyeraser.core.model;

import android.graphics.Bitmap;

import yo.skyeraser.core.UndoStatus;

/**
 * The base of the chain: the empty start mask, or the mask the photo already had.
 */
public class DrawBitmapCommand extends BitmapCommand {
    public DrawBitmapCommand(Bitmap bitmap, Command previous) {
        super(bitmap, previous);
    }

    @Override
    public Bitmap getResult() {
        return copyBitmap();
    }

    @Override
    public UndoStatus undo() {
        return UndoStatus.NOTHING;
    }
}
