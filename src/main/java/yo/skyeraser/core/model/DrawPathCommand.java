/*
 * Replays one stored stroke on top of the mask that the previous command rebuilds; getResult needs
 * a previous command, since it starts from it.
 */
package yo.skyeraser.core.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A pen or eraser stroke. The path is in padded view space and is drawn shifted by the paddings,
 * in photo coordinates.
 */
public class DrawPathCommand extends Command {
    private final Path myPath;
    private final Paint myDrawPaint;
    private final int myPaddingX;
    private final int myPaddingY;

    public DrawPathCommand(Path path, Paint drawPaint, Paint maskPaint, int paddingX, int paddingY, Command previous) {
        super(previous);
        // Copies, since the view resets the path and recolours the paint after each stroke.
        myPath = new Path(path);
        myDrawPaint = new Paint(drawPaint);
        myPaddingX = paddingX;
        myPaddingY = paddingY;
    }

    @Override
    public Bitmap getResult() {
        Bitmap result = getPrevious().getResult();
        Canvas canvas = new Canvas(result);
        // Moving the canvas by minus the paddings maps view points to photo pixels: with paddings
        // 20 and 10, a view point (120, 60) lands on pixel (100, 50).
        canvas.translate(-myPaddingX, -myPaddingY);
        canvas.drawPath(myPath, myDrawPaint);
        return result;
    }
}
