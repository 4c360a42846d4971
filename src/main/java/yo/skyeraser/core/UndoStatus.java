/*
 * Tells an undo caller whether a step was undone, whether nothing was left, or whether
 * confirmation is needed first.
 */
package yo.skyeraser.core;

public enum UndoStatus {
    OK,
    NOTHING,
    WARNING_UNDO_AUTO
}
