/*
 * Base for commands that hold a full mask bitmap; each owns an immutable copy of it from
 * construction until recycle.
 */
package yo.skyeraser.core.model;

import android.graphics.Bitmap;

/**
 * A command that keeps its own copy of a mask bitmap.
 */
abstract class BitmapCommand extends Command {
    protected final Bitmap myBitmap;

    BitmapCommand(Bitmap bitmap, Command previous) {
        super(previous);
        // Copied, so later drawing on the caller's bitmap leaves this history step unchanged.
        myBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    protected Bitmap copyBitmap() {
        return myBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    @Override
    public void recycle() {
        super.recycle();
        myBitmap.recycle();
    }

    @Override
    public int getSize() {
        // For example, a 1000 x 750 ARGB_8888 mask counts 1000 * 750 * 4 = 3,000,000 bytes.
        return myBitmap.getByteCount();
    }
}
