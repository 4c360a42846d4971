/*
 * A single callback through which a step hands its host a step number.
 */
package yo.skyeraser.ui.fragment;

/**
 * The host of the editor steps: a step accepts its work and the host moves on.
 */
public interface OnAcceptListener {
    void onAccept(int step);
}
