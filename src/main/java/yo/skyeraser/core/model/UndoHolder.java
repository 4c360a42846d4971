/*
 * Defines the undo history that editing tools write to. Each operation is saved as a command
 * appended to a history, undo steps back through it, and drawRedBitmap renders the current state.
 */
package yo.skyeraser.core.model;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;

import yo.skyeraser.core.UndoStatus;

public interface UndoHolder {
    enum Action {
        CUT,
        DRAW,
        COLOR_KILL,
        PZ_DRAW
    }

    /**
     * The vertical padding comes before the horizontal one here; the implementation swaps them
     * back when it builds its command.
     */
    void savePath(final Path path, Paint drawPaint, Paint maskPaint, int paddingY, int paddingX);

    UndoStatus undoAutoCut();

    UndoStatus undo();

    void initMask(final Bitmap source);

    void initRedBitmap(final Bitmap source);

    Bitmap drawRedBitmap();

    void commitCutout(Bitmap source, Bitmap mask, Object params);

    void commitColorKill(Bitmap source);

    void recycleBitmaps();

    void setCachedRedBitmap(Bitmap result);

    void saveCommand(Command command);
}
