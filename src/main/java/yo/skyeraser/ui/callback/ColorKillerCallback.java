/*
 * Connects color-kill events to a ColorKiller and a DrawingView. Before cutting, it gives the
 * killer the mask and the view's photo. Point or array events are passed to cutPixels. Afterwards,
 * the updated mask goes back to the view, which switches to the pen brush and redraws.
 */
package yo.skyeraser.ui.callback;

import android.graphics.Bitmap;

import yo.skyeraser.OnColorKillListener;
import yo.skyeraser.core.DrawingView;
import yo.skyeraser.cv.ColorKiller;

public class ColorKillerCallback implements OnColorKillListener {

    private ColorKiller myColorKiller;
    private DrawingView myDrawingView;

    public ColorKillerCallback(ColorKiller colorKiller, DrawingView drawingView) {
        this.myColorKiller = colorKiller;
        this.myDrawingView = drawingView;
    }

    @Override
    public void onColorKill(float x, float y) {
        if (!myColorKiller.cutPixels(x, y)) {
        }
    }

    @Override
    public void onColorKill(int[] points) {
        if (!myColorKiller.cutPixels(points)) {
        }
    }

    @Override
    public void onColorKill(int[] xs, int[] ys) {
        if (!myColorKiller.cutPixels(xs, ys)) {
        }
    }

    @Override
    public void onPreColorKill(Bitmap mask) {
        // Mask and photo are set here, so this callback must come before any cutPixels call for
        // them to operate on current data.
        myColorKiller.setMask(mask);
        myColorKiller.setPhoto(myDrawingView.getPhoto());
    }

    @Override
    public void onPostColorKill() {
        myDrawingView.turnIntoColorKillerMode(myColorKiller.getMask());
        myDrawingView.setBrushType(DrawingView.BrushType.PEN);
        myDrawingView.invalidate();
    }
}
