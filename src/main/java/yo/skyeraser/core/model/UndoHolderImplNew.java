/*
 * Keeps the undo history as a chain of commands linked by getPrevious, with myLatestCommand as its
 * head. Every commit wraps its input in a command and passes it to appendCommand, which moves the
 * head and drops the cached render. drawRedBitmap renders the head lazily and caches the result
 * until the next change or undo.
 */
package yo.skyeraser.core.model;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;

import yo.skyeraser.core.UndoStatus;
import yo.skyeraser.utils.Logger;

public class UndoHolderImplNew implements UndoHolder {
    public static final String TAG = "UNDO_HOLDER_NEW";
    private static final String LOG_TAG_MEMORY = "MEMORY";
    /**
     * Head of the history; null means nothing has been recorded yet.
     */
    private Command myLatestCommand = null;
    /**
     * Result of the head's getResult, kept until the history changes; invalidateRedCache recycles
     * it.
     */
    private Bitmap myRedCache = null;

    /**
     * An empty history counts as a successful undo. Otherwise the head moves back one step only
     * when the command itself reports OK, so a refused undo leaves the history and cache
     * untouched.
     */
    @Override
    public UndoStatus undo() {
        UndoStatus result = UndoStatus.OK;

        if (myLatestCommand == null) {
            result = UndoStatus.OK;
        } else {
            result = myLatestCommand.undo();

            if (result == UndoStatus.OK) {
                myLatestCommand = myLatestCommand.getPrevious();

                invalidateRedCache();
            }

            logMemoryConsumption();
        }

        return result;
    }

    @Override
    public UndoStatus undoAutoCut() {
        UndoStatus result = UndoStatus.OK;

        if (myLatestCommand == null) {
            Log.wtf("UndoHolder", "How is it possible?");

            result = UndoStatus.NOTHING;
        } else {
            // The cast requires the head to be an AutoCutoutCommand; any other head throws
            // ClassCastException. Every result of forceUndo other than OK is reported as NOTHING.
            result = ((AutoCutoutCommand)myLatestCommand).forceUndo() == UndoStatus.OK ? UndoStatus.OK : UndoStatus.NOTHING;
            if (result == UndoStatus.OK) {
                myLatestCommand = myLatestCommand.getPrevious();
                invalidateRedCache();
            }
        }

        return result;
    }

    @Override
    public void savePath(final Path path, Paint drawPaint, Paint maskPaint, int paddingY, int paddingX) {
        // The argument order is swapped here: paddingX goes before paddingY when the command is
        // built.
        appendCommand(new DrawPathCommand(path, drawPaint, maskPaint, paddingX, paddingY, myLatestCommand));
    }

    @Override
    public void initMask(final Bitmap source) {
    }

    @Override
    public void initRedBitmap(final Bitmap source) {
        validateBitmaps(source);

        appendCommand(new DrawBitmapCommand(source, myLatestCommand));
    }

    @Override
    public Bitmap drawRedBitmap() {
        Bitmap result = null;

        if (myLatestCommand == null) {
        } else {
            if (myRedCache == null) {
                // Computed only on a cache miss; later calls return the same bitmap until
                // appendCommand or a successful undo recycles it.
                myRedCache = myLatestCommand.getResult();
            }

            result = myRedCache;
        }

        return result;
    }

    @Override
    public void commitCutout(Bitmap source, Bitmap mask, Object params) {
        validateBitmaps(source, mask);

        appendCommand(new AutoCutoutCommand(mask, myLatestCommand));
    }

    @Override
    public void commitColorKill(final Bitmap source) {
        validateBitmaps(source);

        appendCommand(new ColorKillCommand(source, myLatestCommand));
    }

    @Override
    public void recycleBitmaps() {
        if (myLatestCommand != null) {
            myLatestCommand.recycle();
        }
    }

    @Override
    public void setCachedRedBitmap(Bitmap result) {
        validateBitmaps(result);

        appendCommand(new DrawBitmapCommand(result, myLatestCommand));
    }

    @Override
    public void saveCommand(Command command) {
        // Links the supplied command onto the current head before it becomes the head, so callers
        // may build it with a null previous.
        command.setPrevious(myLatestCommand);

        appendCommand(command);
    }

    protected void appendCommand(Command command) {
        // Logs the state before the new command becomes the head.
        logMemoryConsumption();

        // The cached render shows the old head, so it is recycled before the head moves.
        invalidateRedCache();

        myLatestCommand = command;
    }

    private void invalidateRedCache() {
        if (myRedCache != null) {
            myRedCache.recycle();

            myRedCache = null;
        }
    }

    private void logMemoryConsumption() {
        if (myLatestCommand != null) {
            Logger.v(TAG, "logMemoryConsumption: lastCommand=%s", myLatestCommand.toString());
        }

        Runtime info = Runtime.getRuntime();
        // Both divisions by 1024 turn bytes into whole mebibytes, rounding down: 268435456 bytes
        // logs as 256.
        Logger.v(TAG, "logMemoryConsumption: Total(Mb): " + info.maxMemory()/1024/1024 + " Current heap(Mb): " + info.totalMemory()/1024/1024 + " Current heap free(Mb): " + info.freeMemory()/1024/1024 + " \nCutout mask size: " + (myLatestCommand != null ? myLatestCommand.getSize() : 0));
    }

    /**
     * Checks each argument in order and throws IllegalArgumentException at the first one that is
     * null or already recycled, before any command is created.
     */
    private static void validateBitmaps(Bitmap... bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            if (bitmap == null || bitmap.isRecycled()) {
                throw new IllegalArgumentException("Passed invalid bitmap: " + bitmap);
            }
        }
    }
}
