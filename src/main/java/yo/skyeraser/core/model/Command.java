/*
 * Forms a singly linked chain back to a base command. getResult rebuilds the mask by recursion
 * through previous, down to the base and forward again, so each call makes one new bitmap and goes
 * as deep as the chain is long. recycle frees the whole chain reachable from a command.
 */
package yo.skyeraser.core.model;

import android.graphics.Bitmap;

import yo.skyeraser.core.UndoStatus;

/**
 * One step of the mask history. Each command links to the one before it.
 */
public abstract class Command {
    private Command myPrevious;

    public Command(Command previous) {
        myPrevious = previous;
    }

    public Command getPrevious() {
        return myPrevious;
    }

    public void setPrevious(Command previous) {
        // Relinking changes what getResult and recycle reach from this command.
        myPrevious = previous;
    }

    /**
     * A new mutable ARGB_8888 mask with this step applied. The caller owns it.
     */
    public abstract Bitmap getResult();

    public UndoStatus undo() {
        // Plain commands can always be undone; the shown subclasses return NOTHING or a warning
        // instead.
        return UndoStatus.OK;
    }

    /**
     * Recycles the bitmaps of this command and of the commands before it.
     */
    public void recycle() {
        if (myPrevious != null) {
            myPrevious.recycle();
        }
    }

    /**
     * The bytes this command holds.
     */
    public int getSize() {
        return 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{size=" + getSize() + ", previous=" + (myPrevious == null ? null : myPrevious.getClass().getSimpleName()) + "}";
    }
}
