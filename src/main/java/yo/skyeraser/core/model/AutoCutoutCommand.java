/*
 * Holds a full mask like a base command, but its plain undo only returns a warning; forceUndo is
 * the call that reports OK.
 */
package yo.skyeraser.core.model;

import android.graphics.Bitmap;

import yo.skyeraser.core.UndoStatus;

/**
 * An automatic cutout. Its mask replaces everything before it, and undoing it needs confirmation.
 */
public class AutoCutoutCommand extends DrawBitmapCommand {
    public AutoCutoutCommand(Bitmap mask, Command previous) {
        super(mask, previous);
    }

    @Override
    public UndoStatus undo() {
        return UndoStatus.WARNING_UNDO_AUTO;
    }

    public UndoStatus forceUndo() {
        return UndoStatus.OK;
    }
}
