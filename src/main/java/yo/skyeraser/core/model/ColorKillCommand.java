/*
 * Layers its stored area over the mask of the previous command, using a default paint.
 */
package yo.skyeraser.core.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The committed magic wand area, drawn over the mask before it.
 */
public class ColorKillCommand extends BitmapCommand {
    public ColorKillCommand(Bitmap source, Command previous) {
        super(source, previous);
    }

    @Override
    public Bitmap getResult() {
        if (getPrevious() == null) {
            // As the first command it has nothing to draw over, so its own area is the whole
            // result.
            return copyBitmap();
        }
        Bitmap result = getPrevious().getResult();
        new Canvas(result).drawBitmap(myBitmap, 0, 0, null);
        return result;
    }
}
